package com.zenlalin.knowncalls.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One screened call. The id grows with each insert, so the highest ids are the newest calls.
 */
@Entity(tableName = "call_log")
data class CallLogEntity(
    val phoneNumber: String,
    val timestamp: Long,
    val reason: CallStatusReason.Reason,
    val durationMs: Long,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
