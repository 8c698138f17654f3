/*
 * Tests the main calls tab of MainActivity: the status text, the switch texts and warnings, and
 * how the blocking switch reacts to the contacts-permission and call-screening-role requests. Both
 * requests are started for result, so answer() collects them from the activity shadow and delivers
 * a chosen reply. Before replying, the test grants or holds the matching state in the shadows.
 * Most checks compare shown text with string resources. Every tap or resume drains the main
 * looper, and idle(ms) also moves the looper clock forward for timed work.
 */
package com.zenlalin.knowncalls

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity.*
import android.app.role.RoleManager
import android.app.role.RoleManager.ROLE_CALL_SCREENING
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.*
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zenlalin.knowncalls.R.string.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BlockerPreference(app)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val shadow get() = shadowOf(activity)
    /**
     * Every for-result intent that answer() has drained, kept across calls so a later answer can
     * still reach an earlier request.
     */
    private val requests = mutableListOf<Intent>()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it; idle() }

    /**
     * Runs the main-looper tasks that fall due within ms of looper time; 0 runs only what is
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * A pause and resume lets the screen pick up state changed in the shadows or preferences, as
     * the tests below expect.
     */
    private fun resume() = controller.pause().resume().also { idle() }
    private fun str(id: Int) = app.getString(id)
    /**
     * A view that is not shown reads as empty.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id).run { if (isShown) text.toString() else "" }
    /**
     * Expects the string, followed by the warning after a blank line when one is given.
     */
    private fun shows(id: Int, string: Int, warning: Int? = null) =
        assertEquals(str(string) + (warning?.let { "\n\n" + str(it) } ?: ""), text(id))
    private fun status(string: Int) = shows(R.id.app_status, string)
    private fun tap(view: View) = view.performClick().also { idle() }
    private fun tap(id: Int) = tap(activity.findViewById<View>(id))
    private fun assertOff() =
        assertFalse(activity.findViewById<CompoundButton>(R.id.not_in_contact_switch).isChecked || prefs.isOnlyFromContact)
    private fun grant() = shadowOf(app).grantPermissions(READ_CONTACTS)
    private fun holdRole() = shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(ROLE_CALL_SCREENING)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Collects every TextView under the view, depth first.
     */
    private fun texts(view: View = activity.window.decorView): List<TextView> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else listOfNotNull(view as? TextView)

    /**
     * Moves the pending for-result intents to the front of requests, then answers the first one
     * that matches.
     */
    private fun answer(match: (Intent) -> Boolean, result: Int, data: Intent? = null) {
        requests.addAll(0, generateSequence { shadow.nextStartedActivityForResult?.intent }.toList())
        shadow.receiveResult(requests.first(match), result, data)
        idle()
    }

    /**
     * Matches the request asking for exactly READ_CONTACTS and replies with the names and grant
     * codes in the platform's permission-result extras.
     */
    private fun answerPermission(result: Int) = arrayOf(READ_CONTACTS).let { asked ->
        answer({ asked.contentEquals(it.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)) }, RESULT_OK,
            Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }

    /**
     * The role request is found by its role-name extra.
     */
    private fun answerRole(result: Int) = answer({ it.getStringExtra(Intent.EXTRA_ROLE_NAME) == ROLE_CALL_SCREENING }, result)

    @Test
    fun firstStartIsInactiveAndFeedbackTextsOpenTheFeedbackPage() {
        start()
        status(app_status_inactive)
        shows(R.id.app_status_description, no_action_description_first_start)
        for (id in listOf(R.id.no_block_info_textview, R.id.no_block_info_description_textview)) {
            tap(id)
            assertTrue(Intent(Intent.ACTION_VIEW, Uri.parse(str(url_feedback))).filterEquals(shadow.nextStartedActivity))
        }
    }

    @Test
    fun mainSwitchWithPermissionAndRoleTurnsTheAppOn() {
        start()
        tap(R.id.not_in_contact_switch)
        // The shadow grant comes before the permission answer, and the role is held before its
        // answer, so the checks after each reply see the new state.
        grant()
        answerPermission(PERMISSION_GRANTED)
        holdRole()
        answerRole(RESULT_OK)
        status(app_status_active)
        assertTrue(prefs.isOnlyFromContact)
        shows(R.id.single_caller_id_allowed_warning, reminder_one_allowed_caller_id)
    }

    @Test
    fun deniedPermissionTurnsTheSwitchOffAndItsRowAsksAgain() {
        start()
        tap(R.id.not_in_contact_switch)
        answerPermission(PERMISSION_DENIED)
        assertOff()
        // Tapping the contacts row in the permission panel must issue a new request; a second
        // denial then shows the go-to-settings message.
        val first = shadow.lastRequestedPermission
        tap(texts(activity.findViewById(R.id.permission)).single { it.text == str(title_access_to_contacts) }.parent as View)
        assertNotSame(first, shadow.lastRequestedPermission)
        answerPermission(PERMISSION_DENIED)
        assertEquals(str(message_goto_settings), message())
    }

    @Test
    fun declinedRoleTurnsTheSwitchOffAndShowsTheRoleRow() {
        // Permission is granted before start, so the switch asks only for the role. Declining it
        // leaves the panel with just the role's title and description.
        grant()
        start()
        tap(R.id.not_in_contact_switch)
        answerRole(RESULT_CANCELED)
        assertOff()
        assertEquals(listOf(title_default_caller_and_spam_app, describe_default_caller_and_spam_app).map(::str), texts(activity.findViewById(R.id.permission)).map { it.text.toString() })
        status(app_status_error_permission)
    }

    @Test
    fun favoritesSwitchIsStoredOnlyWhileTheAppIsOn() {
        start()
        // With the app off, the tap shows the turned-off notice and stores nothing. Once
        // permission, role and the stored switch are in place, a new start lets the tap store the
        // filter.
        tap(R.id.block_call_not_int_favorites_switch)
        assertTrue(texts().any { it.text == str(app_turned_off) })
        assertFalse(prefs.isFilteredByFavoritesList)
        grant()
        holdRole()
        prefs.isOnlyFromContact = true
        start()
        tap(R.id.block_call_not_int_favorites_switch)
        assertTrue(prefs.isFilteredByFavoritesList)
    }

    @Test
    fun switchTextsWarnWithoutContactsOrFavorites() {
        val contacts = TestContactsProvider.register()
        start()
        // With no contacts, the contacts text carries its warning. After a plain contact is added,
        // that warning goes on resume, while the favorites warning stays because no contact is
        // starred.
        shows(R.id.not_in_contact_textview, block_if_not_in_contacts_description, warning_have_not_contacts)
        contacts.add("+15551234567")
        resume()
        shows(R.id.not_in_contact_textview, block_if_not_in_contacts_description)
        shows(R.id.block_call_not_int_favorites_textview, description_favorites, warning_empty_favorites_list)
    }

    @Test
    fun helpButtonShowsItsDialog() {
        start()
        // The help text is the first item of the dialog's list.
        tap(R.id.help_button_phone)
        assertEquals(str(help_phone_message), dialog().listView.adapter.getItem(0))
    }

    @Test
    fun unusedAppRestrictionsAlertOpensItsSystemScreen() {
        grant()
        start()
        // With only the permission there is no alert. Once the role is held, resuming shows the
        // unused-app-restrictions message, and its positive button opens this package's details
        // settings for result.
        assertNull(ShadowDialog.getLatestDialog())
        holdRole()
        resume()
        assertEquals(str(message_unused_app_restrictions), message())
        tap(dialog().getButton(BUTTON_POSITIVE))
        val started = shadow.nextStartedActivityForResult
        assertEquals(1001, started.requestCode)
        assertTrue(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.packageName, null)).filterEquals(started.intent))
    }

    @Test
    fun contactChangeRefreshesTheCacheFiveSecondsLater() {
        val contacts = TestContactsProvider.register()
        grant()
        start()
        // Waits up to 250 × 20 ms for the provider to be queried off the main thread before
        // changing contacts.
        repeat(250) { if (!contacts.answeredOffMainThread) Thread.sleep(20) }
        assertTrue(contacts.answeredOffMainThread)
        contacts.add("+15551234567", starred = true)
        // 4900 ms of looper time after the change, the old favorites warning still shows. 200 ms
        // more, 5100 ms in all, passes the five-second delay, and the refreshed cache clears both
        // warnings.
        idle(4900)
        resume()
        shows(R.id.block_call_not_int_favorites_textview, description_favorites, warning_empty_favorites_list)
        idle(200)
        resume()
        shows(R.id.not_in_contact_textview, block_if_not_in_contacts_description)
        shows(R.id.block_call_not_int_favorites_textview, description_favorites)
    }

    @Test
    fun statusIsErrorOnlyAfterSwitchUseAndSmsOnlyWhileMuting() {
        prefs.isNeedMuteIncomingMessages = true
        grant()
        start()
        status(app_status_active_sms_only)
        // Two taps on the switch without the role move the status from SMS-only to a permission
        // error. That error stays while READ_CONTACTS is denied, even with the role held.
        repeat(2) { tap(R.id.not_in_contact_switch) }
        status(app_status_error_permission)
        holdRole()
        shadowOf(app).denyPermissions(READ_CONTACTS)
        resume()
        status(app_status_error_permission)
        // With permission and role back, the status returns to SMS-only. Without muting, it falls
        // to inactive with the ordinary, not the first-start, description.
        grant()
        resume()
        status(app_status_active_sms_only)
        prefs.isNeedMuteIncomingMessages = false
        resume()
        status(app_status_inactive)
        shows(R.id.app_status_description, no_action_description)
    }

    @Test
    fun lostPermissionAndRoleTurnTheAppOffWithWarnings() {
        // Preferences record an earlier permission and role that the shadows do not hold, so start
        // turns the switch off and lists both losses. Granting the permission leaves only the role
        // message.
        prefs.isOnlyFromContact = true
        prefs.setHasReadContactsPermission(true)
        prefs.setHasRoleScreeningService(true)
        start()
        assertOff()
        status(app_status_error_permission)
        assertEquals("${str(lost_screening_role)} ${str(lost_read_contact_permission)}", text(R.id.app_status_description))
        grant()
        resume()
        shows(R.id.app_status_description, lost_screening_role)
    }
}
