/*
 * Contract for reading and writing the app's stored settings and ad-removal state.
 */
package com.jalronor.likeedownloader.data.local.prefs

interface PreferencesHelper{
    fun getFolder(): String?
    fun setFolder(folder: String)
    fun isFirstRun(): Boolean
    fun setFirstRun()
    fun isRemoveAds(): Boolean
    fun removeAds()
    fun removeAdsTemporary()
}
