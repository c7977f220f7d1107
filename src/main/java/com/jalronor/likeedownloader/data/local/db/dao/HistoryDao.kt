/*
 * Room access to the history table: a paged query plus single-row insert and delete.
 */
package com.jalronor.likeedownloader.data.local.db.dao

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.jalronor.likeedownloader.data.model.db.History

@Dao
interface HistoryDao {
    /**
     * Returns the newest rows first, because ids auto-increment, as a factory for paged loading.
     */
    @Query("SELECT * FROM history order by id desc")
    fun getHistory(): DataSource.Factory<Int, History>

    @Insert
    fun insert(history: History)

    @Delete
    fun delete(history: History)
}
