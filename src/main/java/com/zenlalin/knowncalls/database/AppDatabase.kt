package com.zenlalin.knowncalls.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Main-thread queries are allowed because the call screening service and the options menu read
 * the database synchronously on the main thread.
 */
@Database(
    entities = [CallLogEntity::class, BlackListEntity::class, WhiteListEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun callLogDao(): CallLogDao
    abstract fun blackListDao(): BlackListDao
    abstract fun whiteListDao(): WhiteListDao

    companion object {
        private var instance: AppDatabase? = null
        private var instanceContext: Context? = null

        /**
         * One database per application, so every reader sees the writes of the others; a new
         * application (as each Robolectric test makes) gets its own.
         */
        fun getInstance(context: Context): AppDatabase = synchronized(this) {
            val applicationContext = context.applicationContext
            if (instanceContext !== applicationContext) {
                instance = Room.databaseBuilder(
                    applicationContext, AppDatabase::class.java, "known_calls.db"
                ).allowMainThreadQueries().build()
                instanceContext = applicationContext
            }
            instance!!
        }
    }
}
