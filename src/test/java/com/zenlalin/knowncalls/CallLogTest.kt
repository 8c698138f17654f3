/*
 * Drives the call-log tab of MainActivity under Robolectric against the real database, preferences
 * and screening service. Rows are seeded either straight through CallLogDatabaseWorker or by
 * passing incoming calls through ScreeningService. The tab is then opened, and its RecyclerView
 * rows, options menu, row popups and settings panel are checked. Menu helpers rebuild the options
 * menu on every call, so item visibility reflects the current state. Each UI step drains the main
 * looper, and row checks poll through waitFor because one idle is not always enough for the list
 * to fill.
 */
package com.zenlalin.knowncalls

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.Intents.Insert
import android.telecom.Call
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.recyclerview.widget.RecyclerView
import com.zenlalin.knowncalls.database.AppDatabase
import com.zenlalin.knowncalls.database.BlackListEntity
import com.zenlalin.knowncalls.database.CallStatusReason
import com.zenlalin.knowncalls.database.CallStatusReason.Reason
import com.zenlalin.knowncalls.database.WhiteListEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class CallLogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BlockerPreference(app)
    private val worker = CallLogDatabaseWorker(app)
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller each time, so it follows the activity built by the latest
     * open().
     */
    private val activity get() = controller.get()
    private val a = "+15550101"
    private val b = "+15550102"

    @Before
    fun setUp() {
        // Contact access is granted before every test, so none of them has to drive the permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The factory's static instance would keep an earlier test's Application and database.
        AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Writes a row straight into the log without screening a call, so a test can seed any reason.
     */
    private fun log(number: String, reason: Reason) =
        worker.addCallToDatabase(number, CallStatusReason().apply { setReason(reason) }, 5000, 0)

    /**
     * Runs one incoming call through a fresh ScreeningService and returns whether its last
     * response disallowed the call: true means blocked. get() throws if the service gave no
     * response.
     */
    private fun screen(number: String) = Robolectric.setupService(ScreeningService::class.java).let {
        it.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setHandle(Uri.fromParts("tel", number, null)).build())
        shadowOf(it).lastRespondToCallInput.get().callResponse.disallowCall
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(tab: Int = R.id.call_log) {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        click(tab)
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }

    /**
     * Polls for up to 5000 ms, sleeping 20 ms and draining the main looper each round. On timeout
     * it returns quietly, and the caller's own assertion reports the mismatch.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.list)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each attached row becomes "<number> <reason>" in list order, which the tests below show is
     * newest first.
     */
    private fun rows() = list().children.map { "${it.text(R.id.phone_number)} ${it.text(R.id.call_reason)}" }.toList()

    private fun assertRows(vararg expected: String) {
        waitFor { rows() == expected.toList() }
        assertEquals(expected.toList(), rows())
    }

    /**
     * The PopupMenu is only a holder for an empty Menu. Running the activity's own create and
     * prepare callbacks on it yields the items as the current state would show them.
     */
    private fun menu() = PopupMenu(activity, activity.window.decorView).menu.also {
        activity.onCreateOptionsMenu(it)
        activity.onPrepareOptionsMenu(it)
    }

    private fun shown() = menu().children.filter { it.isVisible }.map { it.itemId }.toSet()

    private fun select(id: Int) = activity.onOptionsItemSelected(menu().findItem(id)).also { idle() }

    /**
     * Selects the item, then presses the given button of the newest AlertDialog; the negative
     * button lets a test back out.
     */
    private fun confirm(id: Int, button: Int = DialogInterface.BUTTON_POSITIVE) {
        select(id)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /**
     * first throws if no row shows the number. The popup is the latest one ShadowPopupMenu
     * recorded after the row's options button is clicked.
     */
    private fun popup(number: String) = list().children.first { it.text(R.id.phone_number) == number }
        .findViewById<View>(R.id.options_button).performClick().let { ShadowPopupMenu.getLatestPopupMenu() }

    private fun rowMenu(number: String, item: Int) {
        val popup = popup(number)
        // Calls the popup's click listener directly with the chosen item.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    /**
     * Types into the settings field and presses save, so the settings panel must already be shown.
     */
    private fun setMaxSize(size: String) {
        activity.findViewById<EditText>(R.id.max_call_log_size_edit).setText(size)
        click(R.id.save_max_call_log_size_button)
    }

    @Test
    fun callLogTabShowsScreenedCallsWithReasons() {
        TestContactsProvider.register().add(a)
        prefs.isOnlyFromContact = true
        // With only-from-contact on, the contact a is accepted and the stranger b is blocked; b,
        // screened last, is listed first.
        screen(a)
        screen(b)
        open(R.id.call)
        assertEquals(emptySet<Int>(), shown())
        click(R.id.call_log)
        assertRows("$b Blocked: not in contacts", "$a Accepted")
    }

    @Test
    fun onlyBlockedCallsHidesAcceptedAndSurvivesRestart() {
        log(a, Reason.ACCEPTED)
        log(b, Reason.BLOCKED_BY_BLACKLIST)
        val blocked = "$b Blocked: number is in the black list"
        open()
        assertEquals(setOf(R.id.delete_all, R.id.only_blocked_calls, R.id.settings_call_log), shown())
        select(R.id.only_blocked_calls)
        assertRows(blocked)
        // Destroying and reopening the activity shows that the only-blocked filter is kept, and
        // the menu then offers all_calls in its place.
        controller.pause().stop().destroy()
        open()
        assertRows(blocked)
        assertEquals(setOf(R.id.delete_all, R.id.all_calls, R.id.settings_call_log), shown())
        select(R.id.all_calls)
        assertRows(blocked, "$a Accepted")
    }

    @Test
    fun trimItemsShowAboveTheirSizeAndKeepNewestAfterConfirmation() {
        // One transaction writes 1001 rows named "0" to "1000", one more than the largest keep
        // size, so all three keep items show.
        AppDatabase.getInstance(app).runInTransaction { repeat(1001) { log("$it", Reason.ACCEPTED) } }
        open()
        val keeps = listOf(R.id.keep_1000, R.id.keep_100, R.id.keep_10)
        assertTrue(shown().containsAll(keeps))
        confirm(R.id.keep_1000, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1001, worker.getSizeCallLog())
        // Each confirmed keep trims to its size and hides itself and any larger keep item: after
        // keep_1000 only keep_100 and keep_10 remain, and after keep_10 none do.
        for ((i, size) in listOf(1000, 100, 10).withIndex()) {
            confirm(keeps[i])
            assertEquals(size, worker.getSizeCallLog())
            assertEquals(keeps.drop(i + 1), keeps.filter { it in shown() })
        }
        // keep_10 leaves the newest rows, so "1000", logged last, is on top.
        waitFor { list().adapter?.itemCount == 10 }
        assertEquals("1000 Accepted", rows().first())
    }

    @Test
    fun deleteAllEmptiesTheLog() {
        log(a, Reason.ACCEPTED)
        open()
        assertRows("$a Accepted")
        confirm(R.id.delete_all)
        assertRows()
    }

    @Test
    fun rowMenuAddsNumbersToBlackAndWhiteLists() {
        log(a, Reason.ACCEPTED)
        log(b, Reason.ACCEPTED)
        open()
        assertRows("$b Accepted", "$a Accepted")
        // The black-listed a is then blocked with only-from-contact off, while the white-listed b
        // gets through even with it on.
        rowMenu(a, R.id.add_to_black_list)
        rowMenu(b, R.id.add_to_white_list)
        waitFor { worker.isBlackListNumber(a) && worker.isWhiteListNumber(b) }
        assertTrue(screen(a))
        prefs.isOnlyFromContact = true
        assertFalse(screen(b))
    }

    @Test
    fun rowMenuDeletesCallsAndAddsToContacts() {
        TestContactsProvider.register().add(b)
        log(a, Reason.ACCEPTED)
        log(b, Reason.ACCEPTED)
        open()
        assertRows("$b Accepted", "$a Accepted")
        // Add-to-contacts shows only for a, since b is already a contact.
        assertEquals(listOf(true, false), listOf(a, b).map { popup(it).menu.findItem(R.id.add_to_contacts).isVisible })
        // The call item opens the dialer with a tel: URI for the number. Add-to-contacts opens the
        // contact insert screen with the number as its phone extra.
        rowMenu(a, R.id.call_item)
        assertEquals(listOf(Intent.ACTION_DIAL, "tel", a),
            shadowOf(activity).nextStartedActivity.run { listOf(action, data?.scheme, data?.schemeSpecificPart) })
        rowMenu(a, R.id.add_to_contacts)
        assertEquals(listOf(Insert.ACTION, a),
            shadowOf(activity).nextStartedActivity.run { listOf(action, getStringExtra(Insert.PHONE)) })
        rowMenu(a, R.id.delete_item)
        assertRows("$b Accepted")
    }

    @Test
    fun filterChosenWhileSettingsShownEndsOnFilteredLog() {
        log(a, Reason.ACCEPTED)
        log(b, Reason.PRIVATE_NUMBER)
        open()
        select(R.id.settings_call_log)
        assertTrue(activity.findViewById<View>(R.id.filter_black_list_switch).isShown)
        // Choosing the filter while settings are open replaces the settings panel with the
        // filtered log, so the switch is no longer found.
        select(R.id.only_blocked_calls)
        assertNull(activity.findViewById(R.id.filter_black_list_switch))
        assertRows("$b Blocked: private number")
    }

    @Test
    fun settingsTurnListsOffAndNewMaxSizeTrimsOnNextCall() {
        val db = AppDatabase.getInstance(app)
        db.blackListDao().insert(BlackListEntity(a))
        db.whiteListDao().insert(WhiteListEntity(b))
        open()
        select(R.id.settings_call_log)
        // Each click turns one list filter off. The black-listed a then gets through, and the
        // white-listed b is blocked once only-from-contact is on.
        click(R.id.filter_black_list_switch)
        click(R.id.filter_white_list_switch)
        assertFalse(screen(a))
        prefs.isOnlyFromContact = true
        assertTrue(screen(b))
        // The new maximum does not trim at once: both logged calls stay until the next call is
        // logged, after which one row remains.
        setMaxSize("1")
        assertEquals(2, worker.getSizeCallLog())
        screen(a)
        assertEquals(1, worker.getSizeCallLog())
    }

    @Test
    fun emptyOrNonNumericMaxSizeChangesNothing() {
        open()
        select(R.id.settings_call_log)
        // "3" is saved. The empty and non-numeric entries leave the stored 3 in place, although
        // the field keeps showing "abc".
        listOf("3", "", "abc").forEach(::setMaxSize)
        assertEquals("abc", activity.window.decorView.text(R.id.max_call_log_size_edit))
        assertEquals(3, prefs.maxCountNumberInCallLog)
    }
}
