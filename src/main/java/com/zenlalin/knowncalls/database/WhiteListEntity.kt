/*
 * One row per number, which is also the primary key.
 */
package com.zenlalin.knowncalls.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "white_list")
data class WhiteListEntity(@PrimaryKey val phoneNumber: String)
