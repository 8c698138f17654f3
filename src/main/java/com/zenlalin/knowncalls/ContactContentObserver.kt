package com.zenlalin.knowncalls

import android.database.ContentObserver
import android.os.Handler

/**
 * Runs onContactsChanged on the handler's thread for each change of the observed contacts.
 */
class ContactContentObserver(
    handler: Handler,
    private val onContactsChanged: () -> Unit
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        onContactsChanged()
    }
}
