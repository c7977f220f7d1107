package com.jalronor.likeedownloader

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.jalronor.likeedownloader.data.local.db.LikeeDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What the tests share: the app, the main looper, starting activities as the system does, and a fresh
 * database for each test (the app keeps one per process).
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
            idle()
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

    @After
    fun closeDatabase() {
        val instance = LikeeDatabase::class.java.getDeclaredField("INSTANCE")
        instance.isAccessible = true
        (instance.get(null) as LikeeDatabase?)?.close()
        instance.set(null, null)
    }
}
