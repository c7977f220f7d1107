/*
 * Lays an activity out behind the status and navigation bars and makes both bars transparent. Each
 * method does nothing for a null or finishing activity. The first method always sets the layout
 * flags. From M upward it also clears the status bar colour. From Lollipop up to M it first lets
 * the window draw bar backgrounds. Below Lollipop only the flags apply. The second method clears
 * the navigation bar colour from Lollipop upward.
 */
package com.jalronor.likeedownloader.utils

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat

object NavigationUtil {
    fun setSystemUiVisibilityHideNavigation(activity: Activity?) {
        if (activity != null && !activity.isFinishing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // These flags let content extend under both bars and keep insets stable; they do
                // not hide the bars.
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                activity.window.statusBarColor =
                    ContextCompat.getColor(activity, android.R.color.transparent)
            } else {
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The status bar colour takes effect only when the window draws the system bar
                    // backgrounds.
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    activity.window.statusBarColor =
                        ContextCompat.getColor(activity, android.R.color.transparent)
                }
            }
        }
    }

    fun setNavigationBarTransparent(activity: Activity?) {
        if (activity != null && !activity.isFinishing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.window.navigationBarColor =
                    ContextCompat.getColor(activity, android.R.color.transparent)
            }
        }
    }
}
