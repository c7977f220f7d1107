package com.jalronor.likeedownloader

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.Environment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalronor.likeedownloader.data.local.db.LikeeDatabase
import com.jalronor.likeedownloader.data.model.db.History
import com.jalronor.likeedownloader.ui.main.view.home.fragment.DownloadFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * What the tests share: the app, the main looper, starting activities as the system does, the saved
 * files and rows, and a fresh database and broadcast manager for each test (the app keeps one per
 * process, and a test's process is the whole run).
 */
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until [done] holds, while other threads work; fails after 10 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle(10)
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The activity that [from] started, checked to be a [type], started in turn. */
    fun <T : Activity> started(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return launch(type, intent)
    }

    /** The files in the app's Downloads folder, where both download services save. */
    fun downloads(): List<File> =
        app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.listFiles()!!.toList()

    /** The rows of the history as stored, newest first. */
    fun savedHistory(): List<History> {
        val rows = ArrayList<History>()
        LikeeDatabase.getDatabase(app).query("SELECT * FROM history ORDER BY id DESC", null).use {
            while (it.moveToNext()) {
                fun text(column: String) = it.getString(it.getColumnIndexOrThrow(column))
                rows.add(
                    History(
                        it.getInt(it.getColumnIndexOrThrow("id")), text("nick_name"), text("description"),
                        text("avatar"), text("share_url"), text("video_url"), text("path"),
                        it.getLong(it.getColumnIndexOrThrow("duration"))
                    )
                )
            }
        }
        return rows
    }

    /** The interstitial's loads, as the download screen logs them. */
    fun interstitialLoads() = ShadowLog.getLogsForTag(DownloadFragment.TAG).count { it.msg == "onAdLoaded" }

    @After
    fun forgetProcessSingletons() {
        (singleton(LikeeDatabase::class.java, "INSTANCE").get(null) as LikeeDatabase?)?.close()
        singleton(LikeeDatabase::class.java, "INSTANCE").set(null, null)
        // The receivers of the last test's screens would hear this test's broadcasts.
        singleton(LocalBroadcastManager::class.java, "mInstance").set(null, null)
    }

    private fun singleton(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
}
