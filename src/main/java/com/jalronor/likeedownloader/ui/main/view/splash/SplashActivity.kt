/*
 * Shows the splash layout edge to edge, then after two seconds opens the introduction screen on a
 * first run or the home screen otherwise, and finishes itself. The one handler links onCreate,
 * which posts the delayed task, to onDestroy, which drops it. The preferences helper must exist
 * before the task runs, since the task reads the first-run flag from it.
 */
package com.jalronor.likeedownloader.ui.main.view.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.jalronor.likeedownloader.R
import com.jalronor.likeedownloader.data.local.prefs.AppPreferencesHelper
import com.jalronor.likeedownloader.ui.main.view.home.activity.HomeActivity
import com.jalronor.likeedownloader.ui.main.view.introduce.activity.IntroduceActivity
import com.jalronor.likeedownloader.utils.NavigationUtil

class SplashActivity : AppCompatActivity() {

    private lateinit var appPreferencesHelper: AppPreferencesHelper
    /**
     * Built during construction on the main thread, so the delayed task runs on the main looper.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NavigationUtil.setSystemUiVisibilityHideNavigation(this)
        NavigationUtil.setNavigationBarTransparent(this)
        setContentView(R.layout.activity_splash)
        appPreferencesHelper = AppPreferencesHelper(this)
        handler.postDelayed({
            if (appPreferencesHelper.isFirstRun())
                startActivity(Intent(this@SplashActivity, IntroduceActivity::class.java))
            else
                startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
            // Finishing here means pressing back on the next screen does not return to the splash.
            finish()
        }, 2000L)
    }

    override fun onDestroy() {
        // A splash that is left before its two seconds opens nothing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
