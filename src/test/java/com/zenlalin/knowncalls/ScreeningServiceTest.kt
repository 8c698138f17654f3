/*
 * Checks the call screening service under Robolectric. Each test sets BlockerPreference flags,
 * fills the black and white lists in AppDatabase and the contacts of a TestContactsProvider, then
 * passes built Call.Details to onScreenCall. The response is read back from the service shadow,
 * and the stored Reason is read from the app's call log, which the assertions expect newest first.
 * setUp has to run before any call, since it grants READ_CONTACTS and registers the provider that
 * screening queries.
 */
package com.zenlalin.knowncalls

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import com.zenlalin.knowncalls.database.AppDatabase
import com.zenlalin.knowncalls.database.BlackListEntity
import com.zenlalin.knowncalls.database.CallLogEntity
import com.zenlalin.knowncalls.database.CallStatusReason.Reason
import com.zenlalin.knowncalls.database.WhiteListEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

@RunWith(RobolectricTestRunner::class)
class ScreeningServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BlockerPreference(app)
    private val database = AppDatabase.getInstance(app)
    private lateinit var contacts: TestContactsProvider
    /**
     * The service is created on first use, so it starts at a test's first call, after that test's
     * preferences and lists are set.
     */
    private val service by lazy { Robolectric.setupService(ScreeningService::class.java) }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        contacts = TestContactsProvider.register()
    }

    /**
     * A null number builds details with no handle, which the service treats as a private number.
     * The response is matched to these exact details by reference, so an earlier call's response
     * is never returned. Null means the service gave no response, as for outgoing calls.
     */
    private fun call(number: String?, direction: Int = Call.Details.DIRECTION_INCOMING): CallResponse? {
        val details = CallDetailsBuilder.newBuilder().setCallDirection(direction)
            .setHandle(number?.let { Uri.fromParts("tel", it, null) }).build()
        service.onScreenCall(details)
        return shadowOf(service).lastRespondToCallInput
            .filter { it.callDetails === details }.map { it.callResponse }.orElse(null)
    }

    /**
     * Relies on log being newest first, so the first entry is the one this call just wrote.
     */
    private fun screen(number: String?): Reason {
        call(number)
        return log().first().reason
    }

    /**
     * The DAO returns LiveData, which loads only once it has an observer. The loop idles the main
     * looper up to 250 times with 20 ms sleeps, about five seconds, so a query finishing on
     * another thread can post its value before the test gives up.
     */
    private fun log(): List<CallLogEntity> {
        val data = database.callLogDao().getAll()
        data.observeForever {}
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            data.value?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("call log not loaded")
    }

    /**
     * Every rejection must disallow the call, skip the notification and keep the system call log
     * entry. dropped chooses whether rejectCall hangs up or the call is only silenced. A null
     * response fails here.
     */
    private fun assertRejected(response: CallResponse?, dropped: Boolean) {
        assertTrue(response!!.disallowCall)
        assertEquals(dropped, response.rejectCall)
        assertTrue(response.skipNotification)
        assertFalse(response.skipCallLog)
    }

    @Test
    fun screensCallsFromContactsOnlyAndLogsThem() {
        prefs.isOnlyFromContact = true
        contacts.add("+15551234567")

        assertFalse(call("+15551234567")!!.disallowCall)
        assertRejected(call("+15559876543"), dropped = true)

        assertEquals(
            listOf("+15559876543" to Reason.BLOCKED_BY_NOT_IN_CONTACT, "+15551234567" to Reason.ACCEPTED),
            log().map { it.phoneNumber to it.reason })
        assertEquals(2, CallLogDatabaseWorker(app).getSizeCallLog())
    }

    @Test
    fun firstBlockedCallTimeIsStoredOnce() {
        // Writes a timestamp that many days in the past straight into the preference file.
        // 86_400_000 ms is one day, so days = 2 stores now minus 172,800,000 ms.
        fun daysAgo(key: String, days: Long) = app.getSharedPreferences("blocker_pref", Context.MODE_PRIVATE).edit()
            .putLong(key, System.currentTimeMillis() - days * 86_400_000).commit()
        prefs.isOnlyFromContact = true
        daysAgo("first_run_timestamp", 3)
        call("+15559876543")
        // The first blocked call records the current time, so zero whole days have passed.
        assertEquals(0L, prefs.daysFromBlockFirstCall)
        daysAgo("time_from_block_first_call", 2)
        call("+15559876543")
        // The stored time is backdated two days, and the second blocked call must leave it alone
        // for 2 to come back.
        assertEquals(2L, prefs.daysFromBlockFirstCall)
    }

    @Test
    fun blackListWinsOverWhiteListWhichWinsOverContacts() {
        prefs.isOnlyFromContact = true
        database.blackListDao().insert(BlackListEntity("+15550001111"))
        database.whiteListDao().insert(WhiteListEntity("+15550002222"))
        database.blackListDao().insert(BlackListEntity("+15550003333"))
        database.whiteListDao().insert(WhiteListEntity("+15550003333"))
        // +15550001111 is black-listed and also a starred contact, +15550003333 is on both lists,
        // and +15550002222 is only white-listed and is not a contact.
        contacts.add("+15550001111", starred = true)

        assertRejected(call("+15550001111"), dropped = true)
        assertEquals(Reason.BLOCKED_BY_BLACKLIST, log().first().reason)
        assertFalse(call("+15550002222")!!.disallowCall)
        assertEquals(Reason.ACCEPTED_BY_WHITELIST, log().first().reason)
        assertEquals(Reason.BLOCKED_BY_BLACKLIST, screen("+15550003333"))
    }

    @Test
    fun eachListIsSkippedWhenItsFilterIsOff() {
        database.blackListDao().insert(BlackListEntity("+15550001111"))
        database.whiteListDao().insert(WhiteListEntity("+15550002222"))
        prefs.isEnableFilteringByBlackList = false
        prefs.isEnableFilteringByWhiteList = false
        prefs.isOnlyFromContact = true
        contacts.add("+15550001111")

        // With both list filters off, the black-listed contact is accepted and the white-listed
        // stranger falls to the contacts rule.
        assertEquals(Reason.ACCEPTED, screen("+15550001111"))
        assertEquals(Reason.BLOCKED_BY_NOT_IN_CONTACT, screen("+15550002222"))
    }

    @Test
    fun favoritesFilterRejectsContactsThatAreNotStarred() {
        prefs.isFilteredByFavoritesList = true
        contacts.add("+15551234567").add("+15557654321", starred = true)

        assertEquals(Reason.BLOCKED_BY_NOT_IN_FAVORITES, screen("+15551234567"))
        assertEquals(Reason.ACCEPTED, screen("+15557654321"))
    }

    @Test
    fun privateNumberIsRejectedOnlyWithOnlyFromContacts() {
        prefs.isDropCallEnable = false
        val privateNumber = app.getString(R.string.private_number)

        // Without the contacts-only rule the service may send no response at all, so null passes
        // as long as the call is not disallowed.
        assertNotEquals(true, call(null)?.disallowCall)
        prefs.isOnlyFromContact = true
        // The call with no handle is rejected, but silenced rather than dropped because dropping
        // is off.
        assertRejected(call(null), dropped = false)

        // Both calls are logged under the private_number string, the later one first.
        assertEquals(
            listOf(privateNumber to Reason.PRIVATE_NUMBER, privateNumber to Reason.ACCEPTED),
            log().map { it.phoneNumber to it.reason })
    }

    @Test
    fun rejectedCallIsDroppedOrSilencedByDropSetting() {
        prefs.isOnlyFromContact = true
        prefs.isDropCallEnable = true
        assertRejected(call("+15559876543"), dropped = true)
        prefs.isDropCallEnable = false
        assertRejected(call("+15559876543"), dropped = false)
    }

    @Test
    fun outgoingCallIsLoggedWithoutResponse() {
        prefs.isOnlyFromContact = true

        // An outgoing call gets no response at all, yet it still writes an OUTGOING_CALL entry.
        assertEquals(null, call("+15559876543", Call.Details.DIRECTION_OUTGOING))
        assertFalse(shadowOf(service).lastRespondToCallInput.isPresent)
        val entry = log().single()
        assertEquals("+15559876543" to Reason.OUTGOING_CALL, entry.phoneNumber to entry.reason)
    }

    @Test
    fun callLogKeepsOnlyTheNewestMaxCountCalls() {
        prefs.maxCountNumberInCallLog = 2

        // Three calls with a limit of two: the oldest number is removed and the two newest remain.
        listOf("+15550000001", "+15550000002", "+15550000003").forEach { call(it) }

        assertEquals(2, CallLogDatabaseWorker(app).getSizeCallLog())
        assertEquals(listOf("+15550000003", "+15550000002"), log().map { it.phoneNumber })
    }
}
