/*
 * The number is the whole row and its primary key.
 */
package com.zenlalin.knowncalls.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "black_list")
data class BlackListEntity(@PrimaryKey val phoneNumber: String)
