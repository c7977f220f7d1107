/*
 * Exercises IntroduceActivity in two modes. Launched directly, it hides the app bar and pages
 * through seven pages with next and previous, whitening one dot per page. Its final next finishes
 * it, starts HomeActivity and clears the first-run flag. Started from home's menu after first run
 * is set, it shows the app bar with a back arrow, hides next on the last page and finishes only
 * from the arrow.
 */
package com.jalronor.likeedownloader

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.jalronor.likeedownloader.data.local.prefs.AppPreferencesHelper
import com.jalronor.likeedownloader.ui.main.view.home.activity.HomeActivity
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
 * The seven pages of the introduction, on the first run and from home's menu.
 */
@RunWith(RobolectricTestRunner::class)
class IntroduceTest : AppTest() {

    @Test
    fun nextAndPreviousMoveThePagesAndTheDotsAndStartOpensHome() {
        val intro = launch(IntroduceActivity::class.java)
        val pager = intro.findViewById<ViewPager>(R.id.viewPager)
        val next = intro.findViewById<Button>(R.id.buttonNext)
        val previous = intro.findViewById<Button>(R.id.buttonPrevious)
        assertEquals(View.GONE, intro.findViewById<View>(R.id.appBar).visibility)
        assertEquals(7, pager.adapter!!.count)
        // whiteDots returns the indices of white dots, so exactly the current page's dot must be
        // white.
        assertEquals(listOf(0), whiteDots(intro))
        // Previous is GONE at first but INVISIBLE after returning to page 0, so the two states are
        // checked separately.
        assertEquals(View.GONE, previous.visibility)

        next.performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(1), whiteDots(intro))
        assertEquals(View.VISIBLE, previous.visibility)
        previous.performClick()
        assertEquals(0, pager.currentItem)
        assertEquals(View.INVISIBLE, previous.visibility)

        repeat(6) { next.performClick() }
        assertEquals(6, pager.currentItem)
        assertEquals(app.getString(R.string.start_use), next.text.toString())
        // Idling lets the pager create the last page's view before it is read.
        idle()
        val page = (pager.adapter as FragmentPagerAdapter).getItem(6).requireView()
        assertEquals(app.getString(R.string.intro_7), page.findViewById<TextView>(R.id.textIntroduce).text)
        // Glide loads the image off the main thread, so the drawable is polled rather than read
        // once.
        waitFor { page.findViewById<ImageView>(R.id.imageIntroduce).drawable != null }

        next.performClick()
        assertTrue(intro.isFinishing)
        started(intro, HomeActivity::class.java)
        assertFalse(AppPreferencesHelper(app).isFirstRun())
    }

    @Test
    fun fromHomeMenuTheBackArrowClosesAndTheLastPageHasNoNext() {
        AppPreferencesHelper(app).setFirstRun()
        val home = launch(HomeActivity::class.java)
        shadowOf(home).clickMenuItem(R.id.menu_introduce)
        val intro = started(home, IntroduceActivity::class.java)
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.appBar).visibility)
        assertNotNull(intro.supportActionBar)

        val next = intro.findViewById<Button>(R.id.buttonNext)
        repeat(6) { next.performClick() }
        assertEquals(View.INVISIBLE, next.visibility)
        // Next is hidden but still takes a click; the activity must not finish from it.
        next.performClick()
        assertFalse(intro.isFinishing)

        shadowOf(intro).clickMenuItem(android.R.id.home)
        assertTrue(intro.isFinishing)
    }

    private fun whiteDots(intro: IntroduceActivity): List<Int> {
        val dots = intro.findViewById<LinearLayout>(R.id.layoutDots)
        // A dot counts as white only when its text colour equals Color.WHITE exactly.
        return (0 until dots.childCount).filter { (dots.getChildAt(it) as TextView).currentTextColor == Color.WHITE }
    }
}
