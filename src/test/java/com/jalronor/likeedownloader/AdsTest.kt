/*
 * Checks, under Robolectric, which ads the home screen shows and how the remove-ads dialog changes
 * that. The first test reads three things: the native ad in the download screen's ad frame, the
 * history screen's banner, and the interstitial loads counted from the log. It then removes ads
 * for good and relaunches to see all three gone. The second test checks that the ten-minute option
 * refuses until the rewarded ad has loaded, and only then stores an expiry ten minutes ahead. The
 * menu helper opens each dialog and asserts that it is showing.
 */
package com.jalronor.likeedownloader

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.jalronor.likeedownloader.data.local.prefs.AppPreferencesHelper
import com.jalronor.likeedownloader.ui.main.view.home.activity.HomeActivity
import com.jalronor.likeedownloader.ui.main.view.home.fragment.DownloadFragment
import com.jalronor.likeedownloader.ui.main.view.home.fragment.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The ads on both screens, and removing them from home's menu.
 */
@RunWith(RobolectricTestRunner::class)
class AdsTest : AppTest() {

    @Test
    fun adsShowUntilRemovedCompletely() {
        var home = launch(HomeActivity::class.java)
        // Runs the work queued on the main looper, so the ad loads have finished before the views
        // are read.
        idle()
        val nativeAd = adFrame(home).getChildAt(0) as UnifiedNativeAdView
        assertEquals(View.VISIBLE, nativeAd.headlineView.visibility)
        assertEquals("Ad", (nativeAd.headlineView as TextView).text.toString())
        assertEquals(View.INVISIBLE, nativeAd.bodyView.visibility)
        assertEquals(View.INVISIBLE, nativeAd.callToActionView.visibility)
        assertEquals(View.GONE, nativeAd.iconView.visibility)
        assertEquals(1, banner(home).childCount)
        assertEquals(1, interstitialLoads())

        // Closing the dialog leaves the preference unset; only the remove_completely button below
        // sets it.
        removeAdsDialog(home).findViewById<View>(R.id.close).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(AppPreferencesHelper(app).isRemoveAds())

        removeAdsDialog(home).findViewById<View>(R.id.remove_completely).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(AppPreferencesHelper(app).isRemoveAds())

        // The log is cleared so that interstitialLoads counts only the loads of the relaunched
        // activity.
        ShadowLog.clear()
        home = launch(HomeActivity::class.java)
        // An hour of looper time passes, so any delayed ad load would have run before the
        // assertions.
        idle(60 * 60 * 1000)
        assertEquals(0, adFrame(home).childCount)
        assertEquals(0, banner(home).childCount)
        assertEquals(0, interstitialLoads())
    }

    @Test
    fun tenMinutesNeedTheRewardedAdAndLastTenMinutes() {
        val home = launch(HomeActivity::class.java)
        val dialog = removeAdsDialog(home)
        dialog.findViewById<View>(R.id.remove_10).performClick()
        // The looper has not idled yet, so the rewarded ad has not loaded: the click only shows a
        // toast and the dialog stays open.
        assertEquals(app.getString(R.string.ads_is_not_load), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        idle()
        val before = System.currentTimeMillis()
        dialog.findViewById<View>(R.id.remove_10).performClick()
        val after = System.currentTimeMillis()
        assertFalse(dialog.isShowing)
        assertTrue(AppPreferencesHelper(app).isRemoveAds())
        // The expiry is read straight from the "pref_configs" file under "remove_ads_time". It
        // must lie 600 000 ms, ten minutes, after some moment between the two timestamps taken
        // around the click.
        val expiry = app.getSharedPreferences("pref_configs", Context.MODE_PRIVATE).getLong("remove_ads_time", 0)
        assertTrue(expiry in before + 600_000..after + 600_000)
    }

    private fun removeAdsDialog(home: HomeActivity): Dialog {
        shadowOf(home).clickMenuItem(R.id.menu_remove_ads)
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    private fun adFrame(home: HomeActivity): ViewGroup =
        home.supportFragmentManager.fragments.single { it is DownloadFragment }.requireView().findViewById(R.id.adFrame)

    private fun banner(home: HomeActivity): AdView =
        home.supportFragmentManager.fragments.single { it is HistoryFragment }.requireView().findViewById(R.id.adView)
}
