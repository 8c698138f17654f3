package com.zenlalin.knowncalls

import android.content.Context
import com.zenlalin.knowncalls.database.AppDatabase
import com.zenlalin.knowncalls.database.CallStatusReason
import com.zenlalin.knowncalls.database.CallLogEntity

/**
 * Synchronous access to the call log and the black and white lists. The database is opened on
 * first use, because the screening service creates this worker before it has a context.
 */
class CallLogDatabaseWorker(private val context: Context) {
    private val database: AppDatabase by lazy { AppDatabase.getInstance(context) }

    /**
     * Stores the call, then keeps only the newest maxCount calls.
     */
    fun addCallToDatabase(
        phoneNumber: String,
        callStatusReason: CallStatusReason,
        maxCount: Int,
        durationMs: Long
    ) {
        val callLogDao = database.callLogDao()
        database.runInTransaction {
            callLogDao.insert(
                CallLogEntity(phoneNumber, System.currentTimeMillis(), callStatusReason.getReason(), durationMs)
            )
            callLogDao.deleteExceptLast(maxCount)
        }
    }

    fun getSizeCallLog(): Int = database.callLogDao().getSize()

    fun deleteAllData() = database.callLogDao().deleteAll()

    fun deleteExceptLast(count: Int) = database.callLogDao().deleteExceptLast(count)

    fun isBlackListNumber(phoneNumber: String): Boolean = database.blackListDao().contains(phoneNumber)

    fun isWhiteListNumber(phoneNumber: String): Boolean = database.whiteListDao().contains(phoneNumber)
}
