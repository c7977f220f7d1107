/*
 * Before each test, opens home, moves the pager to the history page and reads its RecyclerView.
 * Rows are inserted through the HomeViewModel held in the history fragment's store, each with a
 * small file in the app's Downloads folder. The tests then poll until the list shows the expected
 * names, reading each visible row through its data binding. From there they tap a row and its
 * delete, info and menu buttons, then check the started intents, dialogs, clipboard, toasts, files
 * and stored rows.
 */
package com.jalronor.likeedownloader

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jalronor.likeedownloader.data.model.db.History
import com.jalronor.likeedownloader.databinding.ItemHistoryBinding
import com.jalronor.likeedownloader.ui.base.ViewModelFactory
import com.jalronor.likeedownloader.ui.main.view.home.HomeViewModel
import com.jalronor.likeedownloader.ui.main.view.home.activity.HomeActivity
import com.jalronor.likeedownloader.ui.main.view.home.fragment.HistoryFragment
import com.jalronor.likeedownloader.ui.main.view.play.PlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.io.File

/**
 * The history screen's list, play, delete, info and row menu.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppTest() {
    private lateinit var home: HomeActivity
    private lateinit var history: HistoryFragment
    private lateinit var list: RecyclerView

    @Before
    fun openHistory() {
        home = launch(HomeActivity::class.java)
        home.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        // single() requires exactly one HistoryFragment among the manager's fragments.
        history = home.supportFragmentManager.fragments.single { it is HistoryFragment } as HistoryFragment
        list = history.requireView().findViewById(R.id.recyclerviewHistory)
    }

    @Test
    fun listShowsTheRowsNewestFirstAndFollowsInsertsAndDeletes() {
        save("first")
        save("second")
        // The insert and the list update do not arrive at once, so the list is polled until both
        // rows show, newest first.
        waitFor { shownNames() == listOf("second", "first") }
        // The first row's binding must hold the row with the highest stored id, which savedHistory
        // lists first.
        val bound = DataBindingUtil.getBinding<ItemHistoryBinding>(row(0))!!.history!!
        assertEquals(savedHistory()[0].id, bound.id)
        assertTrue(texts(row(0)).contains("Text of second"))

        save("third")
        waitFor { shownNames() == listOf("third", "second", "first") }
        viewModel().deleteHistory(savedHistory()[1])
        waitFor { shownNames() == listOf("third", "first") }
    }

    @Test
    fun tappingARowPlaysItsFileOrSaysItIsGone() {
        val saved = save("dancer")
        waitFor { shownNames() == listOf("dancer") }
        // A row whose file exists starts an activity with the row as the "history" extra;
        // launching that intent checks that the player got the path and started.
        row(0).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(saved.path, (intent.getSerializableExtra("history") as History).path)
        val player = launch(PlayActivity::class.java, intent).findViewById<VideoView>(R.id.videoView)
        assertEquals(saved.path, shadowOf(player).videoPath)
        assertEquals(ShadowVideoView.START, shadowOf(player).currentVideoState)

        // With the file deleted, the same tap starts nothing and only shows the not-found toast.
        File(saved.path).delete()
        row(0).performClick()
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals(app.getString(R.string.not_found_video), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteAsksAndOnlyYesRemovesTheFileAndTheRow() {
        val saved = save("deleted")
        waitFor { shownNames() == listOf("deleted") }
        row(0).findViewById<View>(R.id.imageDelete).performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(File(saved.path).exists())
        assertEquals(1, savedHistory().size)

        // The row view is kept so that it can be tapped again after its item has been removed.
        val shown = row(0)
        shown.findViewById<View>(R.id.imageDelete).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(File(saved.path).exists())
        assertTrue(savedHistory().isEmpty())
        waitFor { shownNames().isEmpty() }
        // The removed row, tapped again, has no position and does nothing.
        shown.findViewById<View>(R.id.imageDelete).performClick()
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing)
    }

    @Test
    fun infoShowsTheFieldsAndCopiesEach() {
        val saved = save("informed")
        waitFor { shownNames() == listOf("informed") }
        row(0).findViewById<View>(R.id.imageInfo).performClick()
        idle(20)
        val dialog = home.supportFragmentManager.findFragmentByTag("DetailVideoDialog") as DialogFragment
        val view = dialog.requireView()
        // texts walks the whole dialog, so this checks that the values appear somewhere in it, not
        // which views hold them.
        assertTrue(texts(view).containsAll(listOf(saved.nick_name, saved.description, saved.share_url, saved.path)))

        // Each copy button is paired with the value it must put on the clipboard; toasts are reset
        // so each check sees only its own click.
        for ((button, copied) in listOf(
            R.id.buttonCopyDescription to saved.description,
            R.id.buttonCopyUrl to saved.share_url,
            R.id.buttonCopyPath to saved.path
        )) {
            ShadowToast.reset()
            view.findViewById<View>(button).performClick()
            assertEquals(copied, clipboardText())
            assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())
        }
        view.findViewById<View>(R.id.buttonClose).performClick()
        idle()
        assertFalse(dialog.isAdded)
    }

    @Test
    fun rowMenuOpensCopiesAndSharesTheVideo() {
        val saved = save("shared")
        waitFor { shownNames() == listOf("shared") }

        menu(R.id.menu_history_open)
        val open = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse(saved.share_url), open.data)

        menu(R.id.menu_history_copy)
        assertEquals(saved.share_url, clipboardText())

        // Share must send the file through the FileProvider authority named by
        // R.string.app_provider, as the same URI that provider gives for the file.
        menu(R.id.menu_history_share)
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("video/*", share.type)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(app.getString(R.string.app_provider), stream.authority)
        assertEquals(stream, FileProvider.getUriForFile(app, app.getString(R.string.app_provider), File(saved.path)))
    }

    /** Saves a row, with its file, as the app's download would. */
    private fun save(name: String): History {
        val folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // Each name gets its own file, so several saved rows do not overwrite one another.
        val file = File(folder, "video_$name.mp4").apply { writeBytes(name.toByteArray()) }
        val row = History(
            0, name, "Text of $name", "https://likee.video/avatars/$name.png",
            "https://likee.video/@$name/video/1", "https://likee.video/videos/1.mp4", file.absolutePath, 0
        )
        viewModel().insertHistory(row)
        return row
    }

    /**
     * Scoped to the history fragment, so repeated calls return the same HomeViewModel from that
     * fragment's store.
     */
    private fun viewModel() = ViewModelProvider(history, ViewModelFactory(app)).get(HomeViewModel::class.java)

    /**
     * Only rows that are laid out have a holder; the !! fails the test if the row at that position
     * is not shown.
     */
    private fun row(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * mapNotNull skips positions with no holder, so the result holds only the names of rows that
     * are laid out.
     */
    private fun shownNames(): List<String> =
        (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it) }
            .map { DataBindingUtil.getBinding<ItemHistoryBinding>(it.itemView)!!.history!!.nick_name }

    /**
     * Collects the text of every TextView under the view, depth first in child order; other leaf
     * views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks a button of the latest AlertDialog, then idles the main looper so the answer's work
     * runs before the caller checks files and rows.
     */
    private fun answer(button: Int) {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    private fun menu(item: Int) {
        row(0).findViewById<View>(R.id.imageMenu).performClick()
        // The popup's content is either the ListView itself or a group whose first child is the
        // ListView; both shapes are handled.
        val items = shadowOf(app).latestPopupWindow.contentView.let {
            it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView
        }
        // single() fails if the menu lacks the wanted id or holds it twice.
        val position = (0 until items.adapter.count).single {
            (items.adapter.getItem(it) as MenuItem).itemId == item
        }
        items.performItemClick(null, position, items.adapter.getItemId(position))
        idle()
    }

    private fun clipboardText() =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
}
