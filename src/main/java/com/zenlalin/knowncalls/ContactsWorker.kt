package com.zenlalin.knowncalls

import android.content.ContentResolver
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils

/**
 * Answers questions about the phone's contacts. Without a cache each answer reads the contacts
 * provider; updateCache keeps a copy of the numbers, which later answers use instead.
 */
class ContactsWorker {
    private class ContactPhone(val number: String, val isFavorite: Boolean)

    @Volatile
    private var cache: List<ContactPhone>? = null

    fun updateCache(contentResolver: ContentResolver) {
        cache = readContactPhones(contentResolver)
    }

    fun isContactListEmpty(contentResolver: ContentResolver): Boolean =
        contactPhones(contentResolver).isEmpty()

    fun isFavoritesContactListEmpty(contentResolver: ContentResolver): Boolean =
        contactPhones(contentResolver).none { it.isFavorite }

    fun isNumberInContacts(contentResolver: ContentResolver, phoneNumber: String): Boolean =
        contactPhones(contentResolver).any { PhoneNumberUtils.compare(it.number, phoneNumber) }

    /**
     * Favorites are the starred contacts.
     */
    fun isFavoriteContacts(contentResolver: ContentResolver, phoneNumber: String): Boolean =
        contactPhones(contentResolver).any {
            it.isFavorite && PhoneNumberUtils.compare(it.number, phoneNumber)
        }

    private fun contactPhones(contentResolver: ContentResolver): List<ContactPhone> =
        cache ?: readContactPhones(contentResolver)

    /**
     * A missing contacts provider (a null cursor) reads as an empty contact list.
     */
    private fun readContactPhones(contentResolver: ContentResolver): List<ContactPhone> {
        val phones = mutableListOf<ContactPhone>()
        contentResolver.query(
            Phone.CONTENT_URI, arrayOf(Phone.NUMBER, Phone.STARRED), null, null, null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val number = cursor.getString(0) ?: continue
                phones.add(ContactPhone(number, cursor.getInt(1) == 1))
            }
        }
        return phones
    }
}
