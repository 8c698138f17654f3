/*
 * Android call-screening service that decides for each incoming call whether to let it ring, and
 * logs every call it sees with how it was handled. Incoming calls with no readable number are
 * blocked only when the contacts-only preference is on. Other incoming calls go through
 * processCall, whose checks run in a fixed order and return the first matching Reason. A rejected
 * call is dropped or silently disallowed, depending on a preference. Outgoing calls are only
 * logged, and each call's record includes how long the decision took.
 */
package com.zenlalin.knowncalls

import android.Manifest
import android.content.pm.PackageManager
import android.telecom.Call
import android.telecom.CallScreeningService
import androidx.core.content.ContextCompat
import com.zenlalin.knowncalls.database.CallStatusReason
import com.zenlalin.knowncalls.database.CallStatusReason.Reason

class ScreeningService : CallScreeningService() {

    companion object {
        private const val kFSPhoneNumber = "555000"

        /**
         * Hyphens are removed first, so a number written with dashes still matches. The match can
         * be anywhere in the string, not only the whole number.
         */
        fun checkUnlockedByFSPhone(number: String): Boolean {
            val cleanNumber = number.replace("-", "")
            return cleanNumber.contains(kFSPhoneNumber)
        }
    }

    /**
     * Lazy, so BlockerPreference is built on first use inside onScreenCall, after the service's
     * context is attached.
     */
    private val prefs: BlockerPreference by lazy { BlockerPreference(this) }

    private val contactsWorker = ContactsWorker()
    private val callLogDatabaseWorker = CallLogDatabaseWorker(this)

    override fun onScreenCall(details: Call.Details) {
        checkSilentModeFeature()

        // Taken after checkSilentModeFeature and before the response, so the logged duration
        // covers the screening decision and respondToCall.
        val callProcessingTimeMs = System.currentTimeMillis()

        val callStatusReason = CallStatusReason()

        // Stays empty for directions other than incoming and outgoing; in that case no reason is
        // set, yet the call is still logged.
        var phoneNumber: String = ""

        if (details.callDirection == Call.Details.DIRECTION_INCOMING) {

            if (details.handle == null || details.handle.schemeSpecificPart == null) {
                // Block calls from private number
                if (prefs.isOnlyFromContact) {
                    respondToCall(details, buildRejectedCallResponse())

                    callStatusReason.setReason(Reason.PRIVATE_NUMBER)
                } else {
                    callStatusReason.setReason(Reason.ACCEPTED)
                }

                // The log stores a localized placeholder instead of a number, whether the call was
                // blocked or accepted.
                phoneNumber = applicationContext.getString(R.string.private_number)
            } else {
                phoneNumber = details.handle.schemeSpecificPart

                // Check for allowed calls
                val reason: Reason = processCall(details)

                callStatusReason.setReason(reason)
                if (callStatusReason.isAcceptedCall()) {
                    val response = buildEnableCallResponse()
                    respondToCall(details, response)
                } else {
                    // Recorded for each call blocked by processCall, but not for private numbers
                    // rejected above.
                    prefs.setBlockFirstCallTimestamp()

                    val response = buildRejectedCallResponse()
                    respondToCall(details, response)
                }
            }
        } else if (details.callDirection == Call.Details.DIRECTION_OUTGOING) {
            callStatusReason.setReason(Reason.OUTGOING_CALL)
            phoneNumber = details.handle.schemeSpecificPart
        }

        callProcessingTimeMs
            .let { System.currentTimeMillis() - it }
            .also { callProcessingDuration ->
                // Saves information about the call in the log
                callLogDatabaseWorker.addCallToDatabase(
                    phoneNumber, callStatusReason, prefs.maxCountNumberInCallLog, callProcessingDuration)
            }
    }


    private fun hasContactPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Order decides the outcome. Without contacts permission every call is accepted, and the list
     * checks are skipped. The blacklist is checked before the whitelist, so a number on both is
     * blocked. When both the favorites and contacts-only filters are enabled, a call must pass
     * both.
     */
    private fun processCall(callDetails: Call.Details): Reason {
        val phoneNumber = callDetails.handle.schemeSpecificPart

        // Sets a sticky preference flag; nothing in this class clears it. The flag does not change
        // the Reason returned for this call.
        if (checkUnlockedByFSPhone(phoneNumber)) {
            prefs.isUnlockedByFSPhone = true
        }

        if (hasContactPermission() == false) {
            // Without READ_CONTACTS permission the call is accepted
            return Reason.ACCEPTED
        }

        // If phone number in blacklist
        if (prefs.isEnableFilteringByBlackList &&
            callLogDatabaseWorker.isBlackListNumber(phoneNumber)) {
            return Reason.BLOCKED_BY_BLACKLIST
        }

        // If phone number in whitelist
        if (prefs.isEnableFilteringByWhiteList &&
            callLogDatabaseWorker.isWhiteListNumber(phoneNumber)) {
            return Reason.ACCEPTED_BY_WHITELIST
        }

        // If phone number in favorites list
        if (prefs.isFilteredByFavoritesList) {
            if (!contactsWorker.isFavoriteContacts(this.contentResolver,
                    getNumberFromCallDetails(callDetails))) {
                return Reason.BLOCKED_BY_NOT_IN_FAVORITES
            }
        }


        // If phone number in contact list
        if (prefs.isOnlyFromContact == true) {
            if (!contactsWorker.isNumberInContacts(this.contentResolver,
                        getNumberFromCallDetails(callDetails))) {
                return Reason.BLOCKED_BY_NOT_IN_CONTACT
            }
        }

        return  Reason.ACCEPTED
    }

    /**
     * A drop or a silent disallow, chosen by isDropCallEnable; neither one skips the call log.
     */
    private fun buildRejectedCallResponse(): CallScreeningService.CallResponse {
        if (prefs.isDropCallEnable) {
            return buildDropCallResponse()
        }
        return buildSilentCallResponse()
    }

    private fun buildSilentCallResponse(): CallScreeningService.CallResponse {
        // setRejectCall(false) with setDisallowCall(true) blocks the call without rejecting it as
        // the user would, and the missed-call notification is suppressed.
        return CallScreeningService.CallResponse.Builder()
            .setDisallowCall(true) // true mean rejection call
            .setRejectCall(false) // true = drop call
            .setSkipCallLog(false)
            .setSkipNotification(true)
            .build()
    }

    private fun buildDropCallResponse(): CallScreeningService.CallResponse {
        return CallScreeningService.CallResponse.Builder()
            .setDisallowCall(true) // true mean rejection call
            .setRejectCall(true) // true = drop call
            .setSkipCallLog(false)
            .setSkipNotification(true)
            .build()
    }

    private fun buildEnableCallResponse(): CallScreeningService.CallResponse {
        // Allows the call normally, with its log entry and notification.
        return CallScreeningService.CallResponse.Builder()
            .setDisallowCall(false)
            .setRejectCall(false)
            .setSkipCallLog(false)
            .setSkipNotification(false)
            .build()
    }



    private fun checkSilentModeFeature() {
    }

    private fun getNumberFromCallDetails(callDetails: Call.Details): String {
        return callDetails.handle.schemeSpecificPart
    }
}
