/*
 * Runs a seven-page introduction in a ViewPager, with Next and Previous buttons and a row of dot
 * indicators kept in step with the page. The shared index `current` is changed by button clicks
 * and pushed to the pager through updateDots; swipes write it back through onPageSelected. Without
 * the FROM_SETTING extra, going past the last page by Next or by swiping calls goHome. When opened
 * with that extra, the toolbar's up arrow closes the screen instead.
 */
package com.jalronor.likeedownloader.ui.main.view.introduce.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.jalronor.likeedownloader.R
import com.jalronor.likeedownloader.data.local.prefs.AppPreferencesHelper
import com.jalronor.likeedownloader.databinding.ActivityIntroduceBinding
import com.jalronor.likeedownloader.ui.main.view.home.activity.HomeActivity
import com.jalronor.likeedownloader.ui.main.view.introduce.adapter.IntroduceAdapter
import com.jalronor.likeedownloader.ui.main.view.introduce.fragment.IntroduceFragment

class IntroduceActivity : AppCompatActivity() {

    private lateinit var binding: ActivityIntroduceBinding

    /**
     * Index of the page shown; updateDots and onPageSelected keep it equal to
     * viewPager.currentItem.
     */
    private var current = 0
    /**
     * The size 7 matches the seven fragments added in initViews, and updateDots and the swipe
     * check use dots.size as the page count, so both must change together.
     */
    var dots = arrayOfNulls<TextView>(7)
    /**
     * Counts consecutive at-rest scroll callbacks on the last page; any other callback resets it
     * to 0.
     */
    var counterPageScroll = 0
    /**
     * Once set, the swipe check stops firing, so goHome runs at most once from scrolling.
     */
    var isLastPageSwiped = false
    private var fromSetting = false

    companion object {
        const val FROM_SETTING = "from"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIntroduceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViews()
    }

    private fun initViews() {
        // A missing extra reads as false, which selects the first-run flow.
        fromSetting = intent.getBooleanExtra(FROM_SETTING, false)
        val adapter = IntroduceAdapter(supportFragmentManager)
        adapter.addFragment(IntroduceFragment.newInstance(R.raw.intro_1, R.string.intro_1))
        adapter.addFragment(IntroduceFragment.newInstance(R.raw.intro_2, R.string.intro_2))
        adapter.addFragment(IntroduceFragment.newInstance(R.raw.intro_3, R.string.intro_3))
        adapter.addFragment(IntroduceFragment.newInstance(R.raw.intro_4, R.string.intro_4))
        adapter.addFragment(IntroduceFragment.newInstance(R.raw.intro_5, R.string.intro_5))
        adapter.addFragment(IntroduceFragment.newInstance(R.raw.intro_6, R.string.intro_6))
        adapter.addFragment(IntroduceFragment.newInstance(R.raw.intro_7, R.string.intro_7))
        binding.viewPager.adapter = adapter
        addBottomDots()
        // Only the settings entry shows the toolbar, whose up arrow is handled in
        // onOptionsItemSelected.
        if (!fromSetting) binding.appBar.visibility = View.GONE
        else {
            setSupportActionBar(binding.toolbar)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        binding.buttonNext.setOnClickListener {
            // On the last page, Next leaves only in the first-run flow; from settings updateDots
            // hides the button there.
            if (current < adapter.count - 1) {
                current++
                updateDots()
            } else if (!fromSetting && current == adapter.count - 1) {
                goHome()
            }
        }
        binding.buttonPrevious.setOnClickListener {
            if (current > 0) {
                current--
                updateDots()
            }
        }
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // A repeated at-rest scroll on the last page means the user swiped past it
                if (position == dots.size - 1 && positionOffset == 0f && !isLastPageSwiped) {
                    // The first such callback (counter 0 to 1) just means the last page was
                    // reached. A second one with no other scroll in between triggers the exit. For
                    // example, after landing on page 6 the counter is 1, and the next offset-0
                    // callback on page 6 calls goHome.
                    if (counterPageScroll != 0) {
                        isLastPageSwiped = true
                        if (!fromSetting) goHome()
                    }
                    counterPageScroll++
                } else counterPageScroll = 0
            }

            override fun onPageSelected(position: Int) {
                // Syncs the index after a swipe so the dots and buttons follow the pager.
                current = position
                updateDots()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    private fun addBottomDots() {
        // Builds one gray bullet per page, highlights page 0, and hides Previous because the pager
        // starts on the first page.
        for (i in dots.indices) {
            dots[i] = TextView(this)
            dots[i]!!.text = Html.fromHtml("&#8226;")
            dots[i]!!.textSize = 35f
            dots[i]!!.setTextColor(Color.GRAY)
            binding.layoutDots.addView(dots[i])
        }
        binding.buttonPrevious.visibility = View.GONE
        dots[0]!!.setTextColor(Color.WHITE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Closes the screen, and the event is still passed to super afterwards.
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun updateDots() {
        binding.viewPager.currentItem = current
        if (dots.isEmpty()) return
        for (i in dots.indices) {
            if (i == current) dots[current]!!.setTextColor(Color.WHITE)
            else dots[i]!!.setTextColor(Color.GRAY)
        }
        // The label is reset first, so the start text set on the last page does not stay after
        // moving back.
        binding.buttonNext.setText(R.string.next)
        if (current == dots.size - 1) {
            if (fromSetting) binding.buttonNext.visibility = View.INVISIBLE
            else {
                binding.buttonNext.visibility = View.VISIBLE
                binding.buttonNext.setText(R.string.start_use)
            }
            binding.buttonPrevious.visibility = View.VISIBLE
        } else if (current == 0) {
            binding.buttonPrevious.visibility = View.INVISIBLE
            binding.buttonNext.visibility = View.VISIBLE
        } else {
            binding.buttonPrevious.visibility = View.VISIBLE
            binding.buttonNext.visibility = View.VISIBLE
        }
    }

    fun goHome() {
        // Marks the first run in preferences before opening HomeActivity. finish then removes this
        // screen from the back stack.
        AppPreferencesHelper(this).setFirstRun()
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
        finish()
    }
}
