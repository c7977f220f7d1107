/*
 * Runs the app's start under Robolectric: startApp resolves the launcher activity, launches it,
 * lets the splash finish and then launches the activity the splash asked for. Which activity that
 * is depends on AppPreferencesHelper's first-run state. A fresh start reaches IntroduceActivity,
 * whose Next button leads to HomeActivity, while after setFirstRun the start lands on HomeActivity
 * itself.
 */
package com.jalronor.likeedownloader

import android.app.Activity
import com.jalronor.likeedownloader.data.local.prefs.AppPreferencesHelper
import com.jalronor.likeedownloader.ui.main.view.home.activity.HomeActivity
import com.jalronor.likeedownloader.ui.main.view.home.fragment.DownloadFragment
import com.jalronor.likeedownloader.ui.main.view.home.fragment.HistoryFragment
import com.jalronor.likeedownloader.ui.main.view.introduce.activity.IntroduceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start from its launcher activity, as the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun firstStartGoesThroughTheIntroThenHome() {
        val intro = startApp()
        assertEquals(IntroduceActivity::class.java, intro.javaClass)
        val next = intro.findViewById<android.view.View>(R.id.buttonNext)
        // The test expects seven clicks on Next to take the intro to its end; idle then runs the
        // work those clicks queued.
        repeat(7) { next.performClick() }
        idle()

        val home = started(intro, HomeActivity::class.java)
        assertFalse(AppPreferencesHelper(app).isFirstRun())
        val fragments = home.supportFragmentManager.fragments
        // single fails if there is no DownloadFragment or more than one, and a non-null view shows
        // that the fragment has built its layout.
        assertNotNull(fragments.single { it is DownloadFragment }.view)
        assertNotNull(fragments.single { it is HistoryFragment }.view)
    }

    @Test
    fun laterStartGoesStraightHome() {
        AppPreferencesHelper(app).setFirstRun()
        assertEquals(HomeActivity::class.java, startApp().javaClass)
    }

    /** Starts the launcher activity, waits out the splash and starts the activity it opens. */
    private fun startApp(): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = launch(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
        idle(2000)
        assertTrue(splash.isFinishing)
        // Robolectric records a started intent instead of opening its activity;
        // nextStartedActivity hands over the oldest recorded one, or null if the splash started
        // none.
        val next = shadowOf(splash).nextStartedActivity
        return launch(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
    }
}
