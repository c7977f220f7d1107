/*
 * Gives the home screen access to the history repository: a paged Flowable of all History rows,
 * plus insert and delete passed straight through.
 */
package com.jalronor.likeedownloader.ui.main.view.home

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.paging.PagedList

import com.jalronor.likeedownloader.data.model.db.History
import com.jalronor.likeedownloader.data.repository.HistoryRepository

import io.reactivex.Flowable

class HomeViewModel constructor(application: Application) :
    ViewModel() {

    /**
     * Built from the application handed to the constructor, once for each ViewModel instance.
     */
    private var repository: HistoryRepository = HistoryRepository(application)

    fun getAllHistory(): Flowable<PagedList<History>> {
        return repository.getAllHistory()
    }

    fun insertHistory(history: History) {
        repository.insertHistory(history)
    }

    fun deleteHistory(history: History) {
        repository.deleteHistory(history)
    }


}
