/*
 * Tests the SMS tab of MainActivity and the incoming SMS path. The UI tests open the tab, click
 * its switches and play the user's side through Robolectric shadows: answer handles the runtime
 * permission request and answerDnd the notification policy settings screen. Prefs, switch states
 * and the missing-permission rows are checked afterwards. The receiver tests broadcast
 * SMS_RECEIVED with a PDU from pdu, then read NotificationManager's interruption filter, which is
 * NONE while a message is muted. Time is moved forward with idleFor.
 */
package com.zenlalin.knowncalls

import android.Manifest.permission.*
import android.app.Activity
import android.app.NotificationManager
import android.app.NotificationManager.*
import android.content.Intent
import android.content.pm.PackageManager.*
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsMessage
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BlockerPreference(app)
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val looper = shadowOf(Looper.getMainLooper())

    private fun idleFor(ms: Long) = looper.idleFor(Duration.ofMillis(ms))

    /**
     * setup runs create, start and resume, and the idle lets the tab's fragment appear before its
     * views are looked up.
     */
    private fun openSms() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.findViewById<View>(R.id.sms).performClick()
        looper.idle()
    }

    private fun Activity.switch(id: Int) = findViewById<SwitchCompat>(id)

    private fun Activity.rows() = findViewById<RecyclerView>(R.id.sms_permission).children.toList()

    /**
     * Read as [mute all, mute not from favorites].
     */
    private fun muting() = listOf(prefs.isNeedMuteIncomingMessages, prefs.isNeedMuteMessagesNotFromFavoritesList)

    private fun Activity.asked() = shadowOf(this).lastRequestedPermission.requestedPermissions.toList()

    /**
     * Grants in the shadow app every asked permission except denied, then passes the activity
     * matching results under the request's own code, so permission checks and the callback agree.
     */
    private fun Activity.answer(denied: String? = null) {
        val request = shadowOf(this).lastRequestedPermission
        val asked = request.requestedPermissions
        shadowOf(app).grantPermissions(*asked.filter { it != denied }.toTypedArray())
        val results = asked.map { if (it == denied) PERMISSION_DENIED else PERMISSION_GRANTED }
        onRequestPermissionsResult(request.requestCode, asked, results.toIntArray())
        looper.idle()
    }

    private fun allowDnd(granted: Boolean = true) = shadowOf(nm).setNotificationPolicyAccessGranted(granted)

    /**
     * Fails unless the last activity started for a result is the notification policy settings
     * screen. Both outcomes return RESULT_OK, so only the access flag set here tells them apart.
     */
    private fun Activity.answerDnd(granted: Boolean) {
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, request.intent.action)
        allowDnd(granted)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, null)
        looper.idle()
    }

    /**
     * Digits are written in swapped pairs, with an F filling an odd count. For example,
     * +15550001111 becomes 15550001111F and then the bytes 0x51 0x55 0x00 0x10 0x11 0xF1. For an
     * even count, the lone trailing F chunk is dropped by the length filter. The digit count is
     * written ahead of the address bytes.
     */
    private fun pdu(number: String): ByteArray {
        val digits = number.drop(1)
        val address = (digits + "F").chunked(2).filter { it.length == 2 }.map { "${it[1]}${it[0]}".toInt(16) }
        return (listOf(0, 0x04, digits.length, 0x91) + address +
            listOf(0, 0, 0x52, 0x10, 0x10, 0x21, 0x43, 0, 0, 2, 0xE8, 0x34)).map { it.toByte() }.toByteArray()
    }

    private fun receive(number: String) {
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu(number))).putExtra("format", "3gpp"))
        looper.idle()
    }

    @Test
    fun muteSwitchAsksPermissionsThenDnd() {
        val a = openSms()
        a.switch(MUTE).performClick()
        // Both permissions are requested together in this order, and once both are granted the
        // settings screen is opened next.
        assertEquals(listOf(RECEIVE_SMS, READ_CONTACTS), a.asked())
        a.answer()
        a.answerDnd(granted = true)
        assertTrue(a.switch(MUTE).isChecked && prefs.isNeedMuteIncomingMessages)
        assertTrue(a.rows().isEmpty())
    }

    @Test
    fun deniedPermissionListsRowsThatAskAgain() {
        // Starting with this pref on shows that a denial also turns favorites muting off.
        prefs.isNeedMuteMessagesNotFromFavoritesList = true
        val a = openSms()
        a.switch(MUTE).performClick()
        a.answer(denied = RECEIVE_SMS)
        assertFalse(a.switch(MUTE).isChecked || a.switch(FAVORITES).isChecked)
        assertEquals(listOf(false, false), muting())
        a.answerDnd(granted = false)
        val titles = a.rows().map { it.findViewById<TextView>(R.id.permission_title).text.toString() }
        // Each missing permission gets its own row, SMS before Do Not Disturb, under a visible
        // heading. Tapping a row asks again for just that permission or screen.
        assertEquals(listOf(R.string.title_access_to_sms, R.string.title_access_to_dnd_mode).map(a::getString), titles)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.sms_permissions_textview).visibility)
        a.rows()[0].performClick()
        assertEquals(listOf(RECEIVE_SMS), a.asked())
        a.rows()[1].performClick()
        a.answerDnd(granted = true)
    }

    @Test
    fun favoritesWithoutMutingShowsToast() {
        openSms().switch(FAVORITES).performClick()
        assertTrue(prefs.isNeedMuteMessagesNotFromFavoritesList)
        assertEquals(app.getString(R.string.sms_turned_off), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun applyCallSettingsMirrorsCallsTab() {
        shadowOf(app).grantPermissions(RECEIVE_SMS, READ_CONTACTS)
        val a = openSms()
        val apply = a.switch(R.id.apply_calls_settings_to_sms_switch)
        val controls = listOf(MUTE, FAVORITES, R.id.help_button_sms).map { a.findViewById<View>(it) }
        // Turns apply on, then checks that the muting prefs were copied from the call settings and
        // that the tab's own controls are hidden. It turns apply off again, so each round starts
        // from the same state.
        fun applyFromCalls(contacts: Boolean, favorites: Boolean, vararg expected: Boolean) {
            prefs.isOnlyFromContact = contacts
            prefs.isFilteredByFavoritesList = favorites
            apply.performClick()
            assertTrue(prefs.isNeedApplyCallSettingsToSms())
            assertEquals(expected.toList(), muting())
            assertTrue(controls.all { it.visibility == View.GONE })
            apply.performClick()
            assertTrue(controls.all { it.visibility == View.VISIBLE })
        }
        // Maps (contacts, favorites) to (mute all, mute not favorites). The last row shows that
        // favorites on calls turns both on even when contacts-only is off.
        applyFromCalls(true, false, true, false)
        applyFromCalls(true, true, true, true)
        applyFromCalls(false, false, false, false)
        applyFromCalls(false, true, true, true)
    }

    @Test
    fun helpButtonShowsDialog() {
        openSms().findViewById<View>(R.id.help_button_sms).performClick()
        val items = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        assertEquals(app.getString(R.string.help_sms_mute), items.getItem(0))
    }

    /**
     * The first message mutes. A second one at 3 s restarts the wait, so the filter stays NONE for
     * 4999 ms more, and PRIORITY, the filter in place before, returns exactly 5000 ms after the
     * last message.
     */
    @Test
    fun unknownSenderSilencedForTheDelay() {
        // Confirms that pdu yields a message whose sender parses back to the same number.
        assertEquals(UNKNOWN, SmsMessage.createFromPdu(pdu(UNKNOWN), "3gpp").originatingAddress)
        allowDnd()
        nm.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY)
        prefs.isNeedMuteIncomingMessages = true
        receive(UNKNOWN)
        assertEquals(INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
        idleFor(3000)
        receive(UNKNOWN)
        idleFor(4999)
        assertEquals(INTERRUPTION_FILTER_NONE, nm.currentInterruptionFilter)
        idleFor(1)
        assertEquals(INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
    }

    @Test
    fun mutedSendersFollowSettings() {
        TestContactsProvider.register().add(CONTACT).add(FAVORITE, starred = true)
        allowDnd()
        nm.setInterruptionFilter(INTERRUPTION_FILTER_PRIORITY)
        fun mutes(all: Boolean, favorites: Boolean, sender: String): Boolean {
            prefs.isNeedMuteIncomingMessages = all
            prefs.isNeedMuteMessagesNotFromFavoritesList = favorites
            receive(sender)
            // The 5000 ms idle lets any mute expire, so the next case starts from PRIORITY.
            return (nm.currentInterruptionFilter == INTERRUPTION_FILTER_NONE).also { idleFor(5000) }
        }
        // Mute-all leaves a contact unmuted, the favorites setting mutes a plain contact, and a
        // starred sender is not muted. Without policy access nothing is muted.
        assertFalse(mutes(true, false, CONTACT))
        assertFalse(mutes(false, false, UNKNOWN))
        assertTrue(mutes(false, true, CONTACT))
        assertFalse(mutes(true, true, FAVORITE))
        allowDnd(false)
        assertFalse(mutes(true, true, UNKNOWN))
    }

    /**
     * UNKNOWN is in no contacts; CONTACT is registered unstarred and FAVORITE starred in
     * mutedSendersFollowSettings.
     */
    private companion object {
        const val MUTE = R.id.mute_incoming_messages_switch
        const val FAVORITES = R.id.mute_messages_not_in_favorites_switch
        const val UNKNOWN = "+15550001111"
        const val CONTACT = "+15551234567"
        const val FAVORITE = "+15557654321"
    }
}
