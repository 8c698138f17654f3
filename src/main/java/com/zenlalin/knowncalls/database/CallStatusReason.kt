package com.zenlalin.knowncalls.database

import com.zenlalin.knowncalls.R

/**
 * The outcome of screening one call. A call is rejected only for a private number or one of the
 * BLOCKED_* reasons; outgoing calls count as accepted.
 */
class CallStatusReason {
    private var reason: Reason = Reason.ACCEPTED

    fun setReason(newReason: Reason) {
        reason = newReason
    }

    fun getReason(): Reason = reason

    fun isAcceptedCall(): Boolean = !reason.isRejected

    /**
     * Stored in the call log by name, so renaming a value leaves rows already logged unread.
     */
    enum class Reason(val textId: Int, val isRejected: Boolean = false) {
        ACCEPTED(R.string.reason_accepted),
        ACCEPTED_BY_WHITELIST(R.string.reason_accepted_by_whitelist),
        OUTGOING_CALL(R.string.reason_outgoing_call),
        PRIVATE_NUMBER(R.string.reason_private_number, true),
        BLOCKED_BY_BLACKLIST(R.string.reason_blocked_by_blacklist, true),
        BLOCKED_BY_NOT_IN_FAVORITES(R.string.reason_blocked_by_not_in_favorites, true),
        BLOCKED_BY_NOT_IN_CONTACT(R.string.reason_blocked_by_not_in_contact, true)
    }
}
