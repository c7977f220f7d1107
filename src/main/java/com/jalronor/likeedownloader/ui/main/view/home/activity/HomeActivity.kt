/*
 * Shows two pages in a ViewPager, the download screen first and the history second, through
 * IntroduceAdapter, and offers an options menu with two entries. The remove-ads entry opens a
 * RemoveAdsDialog. That dialog reports the user's choice through the RemoveEvent callbacks this
 * activity implements, which pass it on to AppPreferencesHelper. The introduction entry starts
 * IntroduceActivity with the FROM_SETTING extra set to true. The preferences helper is created in
 * onCreate, so both callbacks depend on onCreate having run first.
 */
package com.jalronor.likeedownloader.ui.main.view.home.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.jalronor.likeedownloader.R
import com.jalronor.likeedownloader.data.local.prefs.AppPreferencesHelper
import com.jalronor.likeedownloader.ui.main.view.home.dialog.RemoveAdsDialog
import com.jalronor.likeedownloader.ui.main.view.home.fragment.DownloadFragment
import com.jalronor.likeedownloader.ui.main.view.home.fragment.HistoryFragment
import com.jalronor.likeedownloader.ui.main.view.introduce.activity.IntroduceActivity
import com.jalronor.likeedownloader.ui.main.view.introduce.adapter.IntroduceAdapter

/**
 * Pages the download screen and the history; its menu removes ads or opens the introduction.
 */
class HomeActivity : AppCompatActivity(), RemoveAdsDialog.RemoveEvent {

    private lateinit var appPreferencesHelper: AppPreferencesHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        appPreferencesHelper = AppPreferencesHelper(this)
        // Pages are served in the order they are added, so position 0 is the download screen and
        // position 1 the history; the tests pick the history by setting the pager's current item
        // to 1.
        val adapter = IntroduceAdapter(supportFragmentManager)
        adapter.addFragment(DownloadFragment.newInstance())
        adapter.addFragment(HistoryFragment.newInstance())
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_remove_ads -> {
                // The activity is passed for both arguments; as the RemoveEvent, it receives the
                // dialog's choice through removeTemporary or removeCompletely below.
                RemoveAdsDialog(this, this).show()
                return true
            }
            R.id.menu_introduce -> {
                val intent = Intent(this, IntroduceActivity::class.java)
                intent.putExtra(IntroduceActivity.FROM_SETTING, true)
                startActivity(intent)
                return true
            }
        }
        // Any other item, such as the action bar's home arrow, goes to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun removeTemporary() {
        appPreferencesHelper.removeAdsTemporary()
    }

    override fun removeCompletely() {
        appPreferencesHelper.removeAds()
    }
}
