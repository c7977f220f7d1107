/*
 * Creates view models that need the Application; only HomeViewModel is supported.
 */
package com.jalronor.likeedownloader.ui.base

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalronor.likeedownloader.ui.main.view.home.HomeViewModel

class ViewModelFactory(val app: Application): ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return when {
            // Matches HomeViewModel or any of its supertypes. Every other class throws
            // IllegalArgumentException.
            modelClass.isAssignableFrom(HomeViewModel::class.java) -> {
                HomeViewModel(app) as T
            }
            else -> throw IllegalArgumentException("Unable to construct viewmodel")
        }
    }
}
