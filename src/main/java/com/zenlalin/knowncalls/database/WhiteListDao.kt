/*
 * Room access to the white list. Inserting a number already there replaces its row, and contains
 * needs an exact string match.
 */
package com.zenlalin.knowncalls.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WhiteListDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: WhiteListEntity)

    @Query("SELECT EXISTS(SELECT 1 FROM white_list WHERE phoneNumber = :phoneNumber)")
    fun contains(phoneNumber: String): Boolean
}
