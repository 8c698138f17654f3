/*
 * Holds an in-memory list of numbers with their starred flag. register installs a new instance for
 * the contacts authority through Robolectric. add appends a row and notifies the Contacts content
 * URI, so observers reload. query ignores the uri, selection and sort order, and writes are
 * accepted as no-ops.
 */
package com.zenlalin.knowncalls

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.Robolectric

/**
 * The contacts provider of a test, registered for the com.android.contacts authority: it answers
 * every query with the phone numbers added to it and their starred (favorite) flag.
 */
class TestContactsProvider : ContentProvider() {
    /**
     * Kept in insertion order, duplicates included.
     */
    private val phones = mutableListOf<Pair<String, Boolean>>()

    /**
     * Set by any query on a thread other than main. It is volatile because that thread writes it
     * and the test thread reads it.
     */
    @Volatile
    var answeredOffMainThread = false

    /**
     * Needs the context attached by register, and returns this so adds can be chained.
     */
    fun add(number: String, starred: Boolean = false): TestContactsProvider {
        phones.add(number to starred)
        context!!.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
        return this
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        // Without a projection both known columns are returned. Any other requested column is null
        // in every row, and starred is 1 or 0.
        val columns = projection ?: arrayOf(Phone.NUMBER, Phone.STARRED)
        val cursor = MatrixCursor(columns)
        for ((number, starred) in phones) {
            cursor.addRow(columns.map {
                when (it) {
                    Phone.NUMBER -> number
                    Phone.STARRED -> if (starred) 1 else 0
                    else -> null
                }
            })
        }
        if (Looper.myLooper() != Looper.getMainLooper()) answeredOffMainThread = true
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ) = 0

    companion object {
        fun register(): TestContactsProvider =
            Robolectric.setupContentProvider(TestContactsProvider::class.java, ContactsContract.AUTHORITY)
    }
}
