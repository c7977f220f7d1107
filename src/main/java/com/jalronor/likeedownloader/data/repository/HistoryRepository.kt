/*
 * Gives the UI a paged stream of download history, built once in init and shared by every caller,
 * plus insert and delete. Room refreshes the stream when the table changes.
 */
package com.jalronor.likeedownloader.data.repository

import android.app.Application
import androidx.paging.PagedList
import androidx.paging.RxPagedListBuilder
import com.jalronor.likeedownloader.data.local.db.LikeeDatabase
import com.jalronor.likeedownloader.data.local.db.dao.HistoryDao
import com.jalronor.likeedownloader.data.model.db.History
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.io.File

class HistoryRepository(application: Application) {
    private val historyDao: HistoryDao
    private val allHistory: Flowable<PagedList<History>>

    init {
        historyDao = LikeeDatabase.getDatabase(application.applicationContext).historyDao()
        // Loads pages of 10 rows. LATEST keeps only the newest list if the subscriber falls
        // behind.
        allHistory = RxPagedListBuilder(historyDao.getHistory(), 10).buildFlowable(BackpressureStrategy.LATEST)
    }

    fun getAllHistory(): Flowable<PagedList<History>> {
        return allHistory
    }

    fun insertHistory(history: History){
        historyDao.insert(history)
    }

    /**
     * Deletes the saved file at the row's path first, then the row itself. A missing file still
     * lets the row be removed.
     */
    fun deleteHistory(history: History) {
        val file = File(history.path)
        if (file.exists()) {
            file.canonicalFile.delete()
        }
        historyDao.delete(history)
    }
}
