/*
 * Room database holding the history table, reached through one lazily built, process-wide instance
 * from getDatabase.
 */
package com.jalronor.likeedownloader.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.jalronor.likeedownloader.data.local.db.dao.HistoryDao
import com.jalronor.likeedownloader.data.model.db.History

@Database(entities = [History::class], version = 1)
abstract class LikeeDatabase : RoomDatabase() {

    abstract fun historyDao(): HistoryDao

    companion object {
        /**
         * Volatile so that an instance written by one thread is visible to threads reading outside
         * the lock.
         */
        @Volatile
        private var INSTANCE: LikeeDatabase? = null

        /**
         * The first call builds the database from the application context and caches it, and later
         * calls return the cached copy. Queries may also run on the main thread.
         */
        fun getDatabase(context: Context): LikeeDatabase {
            return INSTANCE
                ?: synchronized(this) {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        LikeeDatabase::class.java,
                        "word_database"
                    )
                        .allowMainThreadQueries()
                        .build()
                    INSTANCE = instance
                    instance
                }
        }
    }


}
