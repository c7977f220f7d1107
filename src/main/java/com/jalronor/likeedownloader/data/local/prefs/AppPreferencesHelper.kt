/*
 * Keeps user settings in a private SharedPreferences file: the download folder, a first-run flag
 * and ad-removal state. Setters write with commit(), so each value is on disk when the setter
 * returns. isRemoveAds reads the permanent flag together with the expiry time stored by
 * removeAdsTemporary.
 */
package com.jalronor.likeedownloader.data.local.prefs

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment

class AppPreferencesHelper(
    private val context: Context
) : PreferencesHelper {

    private val PREF_FILE_NAME = "pref_configs"
    private val PREF_KEY_FOLDER = "folder"
    private val PREF_KEY_FIRST_RUN = "first_run"
    private val PREF_KEY_REMOVE_ADS = "remove_ads"
    private val PREF_KEY_REMOVE_ADS_TIME = "remove_ads_time"
    private val TIME_REMOVE_ADS = 600000
    private val mPrefs: SharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)


    override fun getFolder(): String? {
        // With no saved folder, Q and later default to the app's own Downloads directory, which
        // may be null, and older versions default to the external storage root.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mPrefs.getString(PREF_KEY_FOLDER, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath)
        } else {
            mPrefs.getString(PREF_KEY_FOLDER, Environment.getExternalStorageDirectory().absolutePath)
        }
    }

    override fun setFolder(folder: String) {
        mPrefs.edit().putString(PREF_KEY_FOLDER, folder).commit()
    }

    override fun isFirstRun(): Boolean {
        return mPrefs.getBoolean(PREF_KEY_FIRST_RUN, true)
    }

    override fun setFirstRun() {
        mPrefs.edit().putBoolean(PREF_KEY_FIRST_RUN, false).commit()
    }

    /**
     * True when the permanent flag is set or the expiry is still ahead: calling removeAdsTemporary
     * at time t keeps this true until t + 600000 ms. The expiry defaults to 0, so with neither set
     * the result is false.
     */
    override fun isRemoveAds(): Boolean {
        return !(!mPrefs.getBoolean(PREF_KEY_REMOVE_ADS, false) && mPrefs.getLong(
                PREF_KEY_REMOVE_ADS_TIME,
                0
            ) <= System.currentTimeMillis())
    }

    override fun removeAds() {
        mPrefs.edit().putBoolean(PREF_KEY_REMOVE_ADS, true).commit()
    }

    override fun removeAdsTemporary() {
        mPrefs.edit().putLong(PREF_KEY_REMOVE_ADS_TIME, (System.currentTimeMillis() + TIME_REMOVE_ADS)).commit()
    }
}
