/*
 * Drives the download screen of a launched HomeActivity against a VideoSiteServer created before
 * each test and closed after it. The download service is created in setup, and its binder is
 * handed to any bindService call, so the screen talks to a real service. Tests reach views through
 * the view helper, find the download dialog by its "download_dialog" tag, and wait on the latest
 * toast, which is how the screen reports each outcome. The last test runs
 * BackgroundDownloadService's intent handling directly and listens to its local broadcasts.
 */
package com.jalronor.likeedownloader

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalronor.likeedownloader.ui.main.view.home.BackgroundDownloadService
import com.jalronor.likeedownloader.ui.main.view.home.DownloadVideoService
import com.jalronor.likeedownloader.ui.main.view.home.activity.HomeActivity
import com.jalronor.likeedownloader.ui.main.view.home.fragment.DownloadFragment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import videosite.VideoSiteServer

/**
 * A shared link, paste, download and cancel, from home's download screen, and the
 * background download, against the stand-in site.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTest() {
    private lateinit var site: VideoSiteServer
    private lateinit var home: HomeActivity

    @Before
    fun start() {
        site = VideoSiteServer()
        // Robolectric does not create a bound service: it hands bindService the real service's binder,
        // and, as Android, does not call onServiceDisconnected on unbinding.
        val service = Robolectric.buildService(DownloadVideoService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DownloadVideoService::class.java), service.myBinder
        )
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    @After
    fun stop() {
        site.close()
        // Without this reset, the scheduler and error handlers set in
        // aDownloadScreenThatLeftIgnoresItsLinkAndItsAd would carry into later tests of the same
        // run.
        RxJavaPlugins.reset()
    }

    @Test
    fun pastedLinkIsDownloadedAndKeptInHistory() {
        home = launch(HomeActivity::class.java)
        val video = site.videos[0]
        // The clip has words before the short link, so the paste and the later download must cope
        // with text around the link.
        clipboard().setPrimaryClip(ClipData.newPlainText("link", "Look at this! " + site.shortLink(video)))
        view<TextView>(R.id.layoutPaste).performClick()
        assertEquals(app.getString(R.string.pasted_your_link), ShadowToast.getTextOfLatestToast())

        view<TextView>(R.id.layoutDownload).performClick()
        // The progress view is kept from the first poll that finds the dialog, so its last text
        // can still be read after the waiting ends.
        var progress: TextView? = null
        waitFor {
            progress = progress ?: downloadDialogView()?.findViewById(R.id.textViewProgress)
            latestToast() == app.getString(R.string.download_video_complete)
        }
        assertEquals("100 %", progress!!.text.toString())
        // The interstitial, loaded with the screen, was shown on completion, closed, and so loaded again.
        idle()
        assertEquals(2, interstitialLoads())

        // single() also asserts that exactly one file was saved, and the row's path must be that
        // file's absolute path.
        val file = downloads().single()
        assertArrayEquals(video.bytes, file.readBytes())
        val row = savedHistory().single()
        // The row holds the site's full links: the page link as share_url and the file link as
        // video_url, although the download started from a short link.
        assertEquals(video.nickName, row.nick_name)
        assertEquals(video.text, row.description)
        assertEquals(site.avatarLink(video), row.avatar)
        assertEquals(site.pageLink(video), row.share_url)
        assertEquals(site.fileLink(video), row.video_url)
        assertEquals(file.absolutePath, row.path)
    }

    @Test
    fun refusalsAndFailuresSayWhyAndSaveNothing() {
        home = launch(HomeActivity::class.java)
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetworkInfo
        val connectivity = shadowOf(connectivityManager)
        // Sets the field and clears earlier toasts, so the wait sees only this attempt's toast. It
        // then clicks download and returns that toast.
        fun download(link: String): String? {
            view<EditText>(R.id.editLink).setText(link)
            ShadowToast.reset()
            view<TextView>(R.id.layoutDownload).performClick()
            waitFor { latestToast() != null }
            return latestToast()
        }

        // The attempts run in order: an empty field, a link on another host, no active network, a
        // page the site lacks, and a page whose video has no file. Each attempt expects its own
        // message.
        assertEquals(app.getString(R.string.please_paste_a_link), download(""))
        assertEquals(app.getString(R.string.not_likee_url), download("https://example.com/@mai/video/1"))
        // A null active network makes the connectivity check fail; the saved network is restored
        // before the next attempt.
        connectivity.setActiveNetworkInfo(null)
        assertEquals(app.getString(R.string.no_internet), download(site.pageLink(site.videos[0])))
        connectivity.setActiveNetworkInfo(network)
        assertEquals(app.getString(R.string.crawl_error_occurred), download(site.pageLink(site.missingVideo)))
        assertEquals(app.getString(R.string.download_video_error), download(site.pageLink(site.videoWithoutFile)))
        // Waits for the download dialog to close before checking that no file or row remains.
        waitFor { downloadDialogView() == null }

        assertTrue(downloads().isEmpty())
        assertTrue(savedHistory().isEmpty())
    }

    @Test
    fun cancelStopsTheDownloadAndDeletesThePartialFile() {
        home = launch(HomeActivity::class.java)
        view<EditText>(R.id.editLink).setText(site.pageLink(site.videos[2]))
        view<TextView>(R.id.layoutDownload).performClick()
        // By the time the progress text is non-empty, the partial file already exists in
        // Downloads.
        waitFor { downloadDialogView()?.findViewById<TextView>(R.id.textViewProgress)?.text?.isNotEmpty() == true }
        assertEquals(1, downloads().size)

        // Cancel must end the download, which shows as the cancel toast and the removed dialog,
        // and must delete the partial file counted above.
        downloadDialogView()!!.findViewById<TextView>(R.id.buttonCancel).performClick()
        waitFor { latestToast() == app.getString(R.string.download_video_cancel) }
        assertNull(downloadDialogView())
        assertTrue(downloads().isEmpty())
        assertTrue(savedHistory().isEmpty())
    }

    @Test
    fun aDownloadScreenThatLeftIgnoresItsLinkAndItsAd() {
        home = launch(HomeActivity::class.java)
        // The crawl runs at once, so that its answer waits on the main looper as the ad does. A fault in
        // a subscriber, which ends the app on a device, is kept.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val faults = ArrayList<Throwable>()
        RxJavaPlugins.setErrorHandler { faults.add(it) }
        // A second DownloadFragment is added without a container and removed before the looper
        // runs. Its crawl answer and ad load are therefore still queued for a fragment that has
        // already left.
        val screen = DownloadFragment.newInstance()
        home.supportFragmentManager.beginTransaction().add(screen, "left").commitNow()
        screen.requireView().findViewById<EditText>(R.id.editLink).setText(site.pageLink(site.videos[0]))
        screen.requireView().findViewById<TextView>(R.id.layoutDownload).performClick()
        home.supportFragmentManager.beginTransaction().remove(screen).commitNow()
        // Running the queued work delivers both answers to the removed screen; the test passes
        // only if nothing faults and no download dialog opens.
        idle()
        assertEquals(emptyList<Throwable>(), faults)
        assertNull(downloadDialogView())
    }

    @Test
    fun linkSharedToHomeFillsTheField() {
        val link = site.shortLink(site.videos[1])
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        // setClass keeps the ACTION_SEND action and the text extra but points the intent at
        // HomeActivity, so home starts as if the link had been shared to it.
        home = launch(HomeActivity::class.java, shared.setClass(app, HomeActivity::class.java))
        assertEquals(link, view<EditText>(R.id.editLink).text.toString())
    }

    @Test
    fun backgroundServiceSavesTheFileNotifiesAndBroadcasts() {
        // The download screen hears the service too, without a download of its own.
        home = launch(HomeActivity::class.java)
        val video = site.videos[1]
        val completed = ArrayList<String>()
        // Registered on the app's LocalBroadcastManager, which AppTest resets after each test;
        // only intents whose "complete" extra is true are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.getBooleanExtra("complete", false)) completed.add(intent.getStringExtra("path")!!)
            }
        }, IntentFilter("com.jalronor.likeedownloader.progress_update"))
        // Robolectric does not run an IntentService's work by itself.
        fun download(link: String) = Robolectric.buildIntentService(
            BackgroundDownloadService::class.java, Intent(app, BackgroundDownloadService::class.java).putExtra("url", link)
        ).create().handleIntent()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // A link to a video with no file fails: the error toast appears and no notification with
        // id 0 is posted.
        download(site.fileLink(site.videoWithoutFile))
        waitFor { latestToast() == app.getString(R.string.download_video_error) }
        assertNull(notifications.getNotification(0))

        // The working link must produce a complete broadcast carrying the saved file's path, the
        // completion toast, the right bytes and notification 0's text.
        download(site.fileLink(video))
        waitFor { completed.isNotEmpty() }
        assertEquals(app.getString(R.string.download_video_complete), latestToast())
        assertEquals(downloads().single().absolutePath, completed.single())
        assertArrayEquals(video.bytes, downloads().single().readBytes())
        assertEquals("Video Download Complete", shadowOf(notifications.getNotification(0)).contentText)
    }

    private fun <T : android.view.View> view(id: Int): T =
        home.supportFragmentManager.fragments.single { it is DownloadFragment }.requireView().findViewById(id)

    private fun downloadDialogView() = home.supportFragmentManager.findFragmentByTag("download_dialog")?.view

    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    private fun clipboard() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
}
