/*
 * Room access to the black list. REPLACE lets a listed number be added again, and contains matches
 * the exact stored string.
 */
package com.zenlalin.knowncalls.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BlackListDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: BlackListEntity)

    @Query("SELECT EXISTS(SELECT 1 FROM black_list WHERE phoneNumber = :phoneNumber)")
    fun contains(phoneNumber: String): Boolean
}
