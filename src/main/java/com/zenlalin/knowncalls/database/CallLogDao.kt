/*
 * Room access to the call log; id order stands for insert order.
 */
package com.zenlalin.knowncalls.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CallLogDao {
    @Insert
    fun insert(entity: CallLogEntity)

    @Delete
    fun delete(entity: CallLogEntity)

    @Query("SELECT * FROM call_log ORDER BY id DESC")
    fun getAll(): LiveData<List<CallLogEntity>>

    @Query("SELECT COUNT(*) FROM call_log")
    fun getSize(): Int

    @Query("DELETE FROM call_log")
    fun deleteAll()

    /**
     * Keeps the count highest ids: with ids 1 to 5 and count 3, rows 1 and 2 go. A count of 0
     * empties the table.
     */
    @Query("DELETE FROM call_log WHERE id NOT IN (SELECT id FROM call_log ORDER BY id DESC LIMIT :count)")
    fun deleteExceptLast(count: Int)
}
