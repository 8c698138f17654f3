/*
 * Wraps one private SharedPreferences file holding the app's call- and SMS-blocking settings,
 * permission flags, password state and several timestamps. Each property or function reads a
 * single key with a fixed default. Writes go through apply(), so a read right after a write in the
 * same process sees the new value while the disk write may still be pending. Time-based properties
 * subtract a stored epoch-millisecond timestamp from the current time and divide by a millisecond
 * constant, truncating to whole units. setPasswordTimeoutStart stores a start time, and
 * passwordTimeoutMinutes measures the elapsed minutes from it.
 */
package com.zenlalin.knowncalls

import android.content.Context
import android.content.SharedPreferences

/**
 * Every instance opens the same preference file by name, so separate instances share the same
 * stored values.
 */
class BlockerPreference(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Defaults to true until first written, so a fresh install reads the GUI as changed.
     */
    var isGuiChanged: Boolean
        get() = sharedPreferences.getBoolean(PREF_GUI_IS_CHANGED, true)
        set(isChanged) = setValueToSharedPreferences(PREF_GUI_IS_CHANGED, isChanged)
  
    /**
     * Defaults to true, and resetDropCallValue removes the key, which brings the getter back to
     * this default rather than storing false.
     */
    var isDropCallEnable: Boolean
        get() {
            return sharedPreferences.getBoolean(PREF_CALL_DROP, true)
        }
        set(isEnableDrop) {
            setValueToSharedPreferences(PREF_CALL_DROP, isEnableDrop)
        }

    fun resetDropCallValue() {
        sharedPreferences.edit().remove(PREF_CALL_DROP).apply()
    }

    /**
     * Reads true until setFirstStartTimestamp stores a time, because 0 is both the missing-key
     * default and the value compared against.
     */
    val isFirstStart: Boolean
        get() = sharedPreferences.getLong(PREF_FIRST_RUN_TIMESTAMP, 0) == 0L

    /**
     * Writes only while no first-block time is stored; once one exists, later calls change nothing.
     */
    fun setBlockFirstCallTimestamp() {
        if (sharedPreferences.getLong(PREF_TIME_FROM_BLOCK_FIRST_CALL, 0) == 0L) {
            val currentTimestamp = System.currentTimeMillis()
            sharedPreferences.edit().putLong(PREF_TIME_FROM_BLOCK_FIRST_CALL, currentTimestamp).apply()
        }
    }

    /**
     * Whole days since the first blocked call, truncated: 172,800,000 ms elapsed divided by
     * 86,400,000 gives 2. With nothing stored, the count starts from 0.
     */
    val daysFromBlockFirstCall: Long
        get() {
            val firstBlockTimestamp = sharedPreferences.getLong(PREF_TIME_FROM_BLOCK_FIRST_CALL, 0)
            return (System.currentTimeMillis() - firstBlockTimestamp) / kMillisecondsInDay
        }

    /**
     * Overwrites any earlier first-run time on each call, unlike setBlockFirstCallTimestamp, which
     * writes only once.
     */
    fun setFirstStartTimestamp() {
        val currentTimestamp = System.currentTimeMillis()
        sharedPreferences.edit().putLong(PREF_FIRST_RUN_TIMESTAMP, currentTimestamp).apply()
    }

    /**
     * Whole hours since first run, truncated: 5,400,000 ms elapsed divided by 3,600,000 gives 1.
     * With no first-run time stored, the subtraction uses 0, so the result counts hours since the
     * epoch.
     */
    val hoursFromFirstTimestamp: Long
        get() {
            val firstRunTimestamp = sharedPreferences.getLong(PREF_FIRST_RUN_TIMESTAMP, 0)
            return (System.currentTimeMillis() - firstRunTimestamp) / kMillisecondsInHour
        }

    var isVisibleFeedbackDescription: Boolean
        get() = sharedPreferences.getBoolean(PREF_VISIBLE_FEEDBACK_DESCRIPTION, true)
        set(needVisible) = setValueToSharedPreferences(PREF_VISIBLE_FEEDBACK_DESCRIPTION, needVisible)

    /**
     * This flag and the default-caller flag below both read false until a setter stores true.
     */
    var isNeedShowMessageAboutPermissions: Boolean
        get() = sharedPreferences.getBoolean(PREF_SHOW_MESSAGE_PERMISSIONS, false)
        set(isNeedShow) = setValueToSharedPreferences(PREF_SHOW_MESSAGE_PERMISSIONS, isNeedShow)

    var isNeedShowMessageAboutDefaultCaller: Boolean
        get() = sharedPreferences.getBoolean(PREF_SHOW_MESSAGE_DEFAULT_CALLER, false)
        set(isNeedShow) = setValueToSharedPreferences(PREF_SHOW_MESSAGE_DEFAULT_CALLER, isNeedShow)

    var isOnlyFromContact: Boolean
        get() = sharedPreferences.getBoolean(PREF_ONLY_FROM_CONTACT, false)
        set(value) = setValueToSharedPreferences(PREF_ONLY_FROM_CONTACT, value)
    var isEnableRemoveFromCallLog: Boolean
        get() = sharedPreferences.getBoolean(PREF_ADD_TO_CALL_LOG, false)
        set(enable) = setValueToSharedPreferences(PREF_ADD_TO_CALL_LOG, enable)

    var isFilteredByFavoritesList: Boolean
        get() = sharedPreferences.getBoolean(PREF_FILTERED_BY_FAVORITES_LIST, false)
        set(value) = setValueToSharedPreferences(PREF_FILTERED_BY_FAVORITES_LIST, value)

    //SMS
    var isNeedMuteIncomingMessages: Boolean
        get() = sharedPreferences.getBoolean(PREF_MUTE_INCOMING_MESSAGES, false)
        set(enable) = setValueToSharedPreferences(PREF_MUTE_INCOMING_MESSAGES, enable)

    var isNeedMuteMessagesNotFromFavoritesList: Boolean
        get() = sharedPreferences.getBoolean(PREF_MUTE_MESSAGES_NOT_FROM_FAVORITES, false)
        set(value) = setValueToSharedPreferences(PREF_MUTE_MESSAGES_NOT_FROM_FAVORITES, value)

    var isNeedShowMessageAboutSmsPermissions: Boolean
        get() = sharedPreferences.getBoolean(PREF_SHOW_MESSAGE_SMS_PERMISSIONS, false)
        set(value) = setValueToSharedPreferences(PREF_SHOW_MESSAGE_SMS_PERMISSIONS, value)

    var isNeedShowMessageDefaultSmsApp: Boolean
        get() = sharedPreferences.getBoolean(PREF_SHOW_MESSAGE_DEFAULT_SMS_APP, false)
        set(value) = setValueToSharedPreferences(PREF_SHOW_MESSAGE_DEFAULT_SMS_APP, value)

    fun setApplyCallSettingsToSms(value: Boolean) = setValueToSharedPreferences(
        PREF_APPLY_CALL_SETTINGS_TO_SMS, value
    )

    fun isNeedApplyCallSettingsToSms(): Boolean =
        sharedPreferences.getBoolean(PREF_APPLY_CALL_SETTINGS_TO_SMS, false)

    /**
     * Falls back to an empty string when the key is missing, and the nullable type follows the
     * declared return type of getString.
     */
    fun getAppPassword(): String? = sharedPreferences.getString(PREF_APP_PASSWORD, "")

    /**
     * Stores the given text as-is under the password key, replacing any earlier value.
     */
    fun setAppPassword(password: String) =
        sharedPreferences.edit().putString(PREF_APP_PASSWORD, password).apply()

    /**
     * This list filter and the one below both default to true, so they read as enabled before any
     * setting is saved.
     */
    var isEnableFilteringByWhiteList: Boolean
        get() = sharedPreferences.getBoolean(PREF_ENABLE_FILTERING_BY_WHITE_LIST, true)
        set(value) = setValueToSharedPreferences(PREF_ENABLE_FILTERING_BY_WHITE_LIST, value)

    var isEnableFilteringByBlackList: Boolean
        get() = sharedPreferences.getBoolean(PREF_ENABLE_FILTERING_BY_BLACK_LIST, true)
        set(value) = setValueToSharedPreferences(PREF_ENABLE_FILTERING_BY_BLACK_LIST, value)

    var isNeedShowOnlyBlockedCalls: Boolean
        get() = sharedPreferences.getBoolean(PREF_NEED_SHOW_ONLY_BLOCKED_CALLS, false)
        set(value) = setValueToSharedPreferences(PREF_NEED_SHOW_ONLY_BLOCKED_CALLS, value)

    /**
     * Defaults to 5,000 when unset, and the setter writes an Int directly rather than through the
     * boolean helper.
     */
    var maxCountNumberInCallLog: Int
        get() = sharedPreferences.getInt(PREF_MAX_COUNT_IN_CALL_LOG, 5_000)
        set(value) = sharedPreferences.edit().putInt(PREF_MAX_COUNT_IN_CALL_LOG, value).apply()

    fun setCurrentTabId(value: Int) {
        sharedPreferences.edit().putInt(PREF_CURRENT_TAB_ID, value).apply()
    }

    /**
     * The caller supplies the fallback, so a missing key returns whatever default the caller
     * passes in.
     */
    fun getCurrentTabId(defaultValue: Int): Int =
        sharedPreferences.getInt(PREF_CURRENT_TAB_ID, defaultValue)

    fun hasReadContactsPermission(): Boolean =
        sharedPreferences.getBoolean(PREF_HAS_READ_CONTACTS_PERMISSION, false)

    fun setHasReadContactsPermission(value: Boolean) =
        setValueToSharedPreferences(PREF_HAS_READ_CONTACTS_PERMISSION, value)

    fun hasRoleScreeningService(): Boolean =
        sharedPreferences.getBoolean(PREF_HAS_ROLE_SCREENING_SERVICE, false)

    fun setHasRoleScreeningService(value: Boolean) =
        setValueToSharedPreferences(PREF_HAS_ROLE_SCREENING_SERVICE, value)

    fun setPermissionsReceivedTimestamp() {
        val currentTimestamp = System.currentTimeMillis()
        sharedPreferences.edit().putLong(PREF_TIMESTAMP_PERMISSION_RECEIVED, currentTimestamp).apply()
    }

    /**
     * Uses the same truncating day arithmetic as daysFromBlockFirstCall, so with no saved
     * timestamp the result counts days since the epoch.
     */
    val daysFromReceivingPermissions: Long
        get() {
            val receivedPermissionTimestamp =
                sharedPreferences.getLong(PREF_TIMESTAMP_PERMISSION_RECEIVED, 0)
            return (System.currentTimeMillis() - receivedPermissionTimestamp) / kMillisecondsInDay
        }

    /**
     * Shared writer for boolean flags that every boolean setter in this class goes through, with
     * each call opening and applying its own edit.
     */
    private fun setValueToSharedPreferences(name: String, value: Boolean) =
        sharedPreferences.edit().putBoolean(name, value).apply()

    var isProtectWholeAppWithPassword: Boolean
        get() = sharedPreferences.getBoolean(PREF_WHOLE_APP_PASSWORD, false)
        set(enable) = setValueToSharedPreferences(PREF_WHOLE_APP_PASSWORD, enable)

    /**
     * Kept in the preference file rather than in memory, so the unlocked state persists across
     * process restarts until set back to false.
     */
    var isUnlockedByPassword: Boolean
        get() = sharedPreferences.getBoolean(PREF_IS_UNLOCKED, false)
        set(enable) = setValueToSharedPreferences(PREF_IS_UNLOCKED, enable)

    fun setPasswordTimeoutStart() {
        val currentTimestamp = System.currentTimeMillis()
        sharedPreferences.edit().putLong(PREF_PASSWORD_TIMESTAMP, currentTimestamp).apply()
    }

    /**
     * Removing the key makes passwordTimeoutMinutes read 0 until a new start is stored.
     */
    fun resetPasswordTimeoutStart() {
        sharedPreferences.edit().remove(PREF_PASSWORD_TIMESTAMP).apply()
    }

    val passwordTimeoutMinutes: Long
        get() {
            val currentTimestamp = System.currentTimeMillis()
            // Defaulting to the current time when the key is missing makes the elapsed time zero,
            // so an unset start reads as 0 minutes; a stored start 150,000 ms ago gives 2.
            val unlockedMoment =
                sharedPreferences.getLong(PREF_PASSWORD_TIMESTAMP, currentTimestamp)
            return ((currentTimestamp - unlockedMoment) / kMillisecondsInMinute)
        }

    var isUnlockedByFSPhone: Boolean
        get() = sharedPreferences.getBoolean(PREF_UNLOCKED_BY_FS_PHONE, false)
        set(enable) = setValueToSharedPreferences(PREF_UNLOCKED_BY_FS_PHONE, enable)

    /**
     * The millisecond constants are Int, and 86,400,000 for a day still fits in Int. Dividing the
     * Long difference by them yields a Long.
     */
    companion object {
        private const val kMillisecondsInDay = 1000 * 60 * 60 * 24
        private const val kMillisecondsInHour = 1000 * 60 * 60
        private const val kMillisecondsInMinute = 1000 * 60

        // Stored data is found under this file name and these keys, so renaming any of them makes
        // earlier values read back as their defaults.
        private const val PREF_FILE_NAME = "blocker_pref"
        private const val PREF_GUI_IS_CHANGED = "gui_is_changed"
        private const val PREF_CALL_DROP = "call_drop"
        private const val PREF_TIME_FROM_BLOCK_FIRST_CALL = "time_from_block_first_call"
        private const val PREF_FIRST_RUN_TIMESTAMP = "first_run_timestamp"
        private const val PREF_VISIBLE_FEEDBACK_DESCRIPTION = "visible_feedback_description"
        private const val PREF_SHOW_MESSAGE_PERMISSIONS = "show_message_permissions"
        private const val PREF_SHOW_MESSAGE_DEFAULT_CALLER = "show_message_default_caller"
        private const val PREF_TIMESTAMP_PERMISSION_RECEIVED = "timestamp_permissions_received"
        private const val PREF_ONLY_FROM_CONTACT = "only_from_contact"
        private const val PREF_FILTERED_BY_FAVORITES_LIST = "filter_by_favorites_list"
        private const val PREF_ADD_TO_CALL_LOG = "add_to_call_log"
        private const val PREF_APPLY_CALL_SETTINGS_TO_SMS = "apply_call_settings_to_sms"
        private const val PREF_APP_PASSWORD = "app_password"
        private const val PREF_ENABLE_FILTERING_BY_WHITE_LIST = "enable_filtering_by_white_list"
        private const val PREF_ENABLE_FILTERING_BY_BLACK_LIST = "enable_filtering_by_black_list"
        private const val PREF_NEED_SHOW_ONLY_BLOCKED_CALLS = "need_show_only_blocked_calls"
        private const val PREF_MAX_COUNT_IN_CALL_LOG = "max_count_in_call_log"
        private const val PREF_CURRENT_TAB_ID = "current_tab_id"
        private const val PREF_HAS_READ_CONTACTS_PERMISSION = "has_read_contacts_permission"
        private const val PREF_HAS_ROLE_SCREENING_SERVICE = "has_role_screening_service"
        private const val PREF_WHOLE_APP_PASSWORD = "whole_app_password_protection"
        private const val PREF_IS_UNLOCKED = "is_unlocked_by_password"
        private const val PREF_PASSWORD_TIMESTAMP = "password_timestamp"
        private const val PREF_MUTE_INCOMING_MESSAGES = "mute_incoming_messages"
        private const val PREF_MUTE_MESSAGES_NOT_FROM_FAVORITES =
            "mute_messages_not_from_favorites"
        private const val PREF_SHOW_MESSAGE_SMS_PERMISSIONS = "show_message_sms_permissions"
        private const val PREF_SHOW_MESSAGE_DEFAULT_SMS_APP = "show_message_default_sms_app"
        private const val PREF_UNLOCKED_BY_FS_PHONE = "unlocked_by_fs_phone"
    }
}
