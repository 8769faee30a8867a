/*
 * Drives BoardsActivity under Robolectric the way a user drives it. The tests click views, invoke
 * menu items through a RoboMenu, feed touch events to the RecyclerView and deliver results through
 * the shadow activity, idling the main looper after each step. Every test starts from the defaults
 * Home, Work and Ideas, with ids 0, 1 and 2, because the static boards field of Boards is cleared
 * before and after each test. Checks read both the adapter's list and the JSON in the prefs_boards
 * preferences, so the shown order and the saved order are verified together. Each controller a
 * test starts is torn down in after, and then Koin is stopped.
 */
package com.quanevex.postit.boards

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.quanevex.postit.R
import com.quanevex.postit.board.Board
import com.quanevex.postit.board.BoardActivity
import com.quanevex.postit.draw.DrawBrush
import com.quanevex.postit.draw.DrawPath
import com.quanevex.postit.draw.DrawPoint
import com.quanevex.postit.note.Note
import com.quanevex.postit.note.NoteView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The boards screen (launcher), driven as a user drives it. */
@RunWith(RobolectricTestRunner::class)
class BoardsActivityTest {
    /**
     * Every activity started through start; after pauses, stops and destroys those still alive, so
     * no activity outlives its test.
     */
    private val controllers = ArrayList<ActivityController<BoardsActivity>>()

    @Before fun before() = resetBoards()

    @After fun after() {
        // Controllers that a test already destroyed itself are skipped here.
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        resetBoards()
        stopKoin()
    }

    /** Boards is a process-wide single instance: each test starts from a fresh process state. */
    private fun resetBoards() = Boards::class.java.getDeclaredField("boards").run { isAccessible = true; set(null, null) }

    /**
     * Runs the main-looper tasks that fall due within ms milliseconds of fake time; 0 runs only
     * the tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Waits for work done off the main looper: real 20 ms sleeps give other threads time, idling
     * delivers what they post to the main thread, and the test fails after ten seconds of wall
     * time.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(20); idle() }
    }

    private fun start(intent: Intent? = null): BoardsActivity {
        // setup takes the activity through create, start and resume, so the list is on screen when
        // this returns.
        val c = Robolectric.buildActivity(BoardsActivity::class.java, intent).setup()
        controllers.add(c); idle(); return c.get()
    }

    /**
     * Idling 50 ms after the lookup lets pending layout and adapter updates settle before the
     * caller reads children or items.
     */
    private fun recycler(a: Activity) = a.findViewById<RecyclerView>(R.id.recycler).also { idle(50) }
    /**
     * The adapter's mBoards holds the boards in display order.
     */
    private fun boards(a: Activity) = (recycler(a).adapter as ui.BoardAdapter).mBoards
    private fun names(a: Activity) = boards(a).map { it.name }
    /**
     * The saved list as JSON; the !! fails the test if nothing has been saved yet.
     */
    private fun savedJson(a: Activity) = a.getSharedPreferences("prefs_boards", 0).getString("boards", null)!!
    /**
     * Presses the dialog's positive button directly, then idles so the work its handler posts is
     * run.
     */
    private fun ok(d: android.app.Dialog) = (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }

    private fun clickMenu(a: BoardsActivity, title: Int) {
        // The activity fills a fresh RoboMenu; the item whose title matches the string resource is
        // passed to onOptionsItemSelected, as a tap on it would be.
        val menu = RoboMenu(a)
        a.onCreateOptionsMenu(menu)
        a.onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.first { it.title == a.getString(title) })
        idle()
    }

    /** Taps the tile at [index]: BoardActivity is started for that board. */
    private fun tap(a: BoardsActivity, index: Int): Intent {
        // nextStartedActivityForResult consumes the recorded start, so a second read after the
        // same tap returns null.
        recycler(a).getChildAt(index).performClick()
        return shadowOf(a).nextStartedActivityForResult.intent
    }

    /**
     * Builds a single-pointer event at (x, y) with down time 0, dispatches it to the list and
     * recycles it.
     */
    private fun touch(r: RecyclerView, action: Int, x: Float, y: Float) =
        MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0).run { r.dispatchTouchEvent(this); recycle() }

    @Test
    fun secondStartReadsSavedBoards() {
        val a = start()
        // A second start (new process) reads the saved list instead of the defaults.
        a.getSharedPreferences("prefs_boards", 0).edit().putString("boards", savedJson(a).replace("Work", "Office")).commit()
        // The first activity is destroyed and the static list is cleared, so the next start has to
        // load the edited JSON, with Office in Work's place.
        controllers.removeAt(0).pause().stop().destroy()
        resetBoards()
        assertEquals(listOf("Home", "Office", "Ideas"), names(start()))
    }

    @Test
    fun addBoardWithStockBackgroundEmptyNameAndCustomImage() {
        val a = start()
        a.findViewById<View>(R.id.add).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.nameEdit).setText("Shopping")
        // Position 4 of the background spinner becomes the board's backgroundId 4; setting it
        // without animation and then idling lets the spinner's listener run.
        dialog.findViewById<Spinner>(R.id.backgroundSp).setSelection(4, false)
        idle(50)
        ok(dialog)
        var added = boards(a).last()
        assertEquals("Shopping" to 4, added.name to added.backgroundId)
        // The new board gets id 3, the next one after the default ids 0 to 2.
        assertEquals(3, added.id)
        assertTrue(savedJson(a).contains("Shopping"))

        // An empty name is kept as typed.
        a.findViewById<View>(R.id.add).performClick()
        ok(ShadowDialog.getLatestDialog())
        assertEquals(listOf("Home", "Work", "Ideas", "Shopping", ""), names(a))
        // findViewHolderForAdapterPosition is null for positions not laid out, so a holder here
        // shows that the list scrolled to the fifth entry.
        assertNotNull("the new board is scrolled into view", recycler(a).findViewHolderForAdapterPosition(4))

        // The last entry asks for an image (request 900), saved as the board's custom background.
        a.findViewById<View>(R.id.add).performClick()
        dialog = ShadowDialog.getLatestDialog()
        // Choosing this entry starts the picker while the add dialog stays open; the dialog is
        // confirmed only after the image is handled.
        dialog.findViewById<Spinner>(R.id.backgroundSp).setSelection(7, false)
        idle(50)
        val pick = shadowOf(a).nextStartedActivityForResult
        // The user's own pictures: the external media store.
        assertEquals(Triple(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 900), Triple(pick.intent.action, pick.intent.data, pick.requestCode))
        val image = File(a.cacheDir, "picked.png")
        // A 40 by 30 PNG written with ImageIO serves as the picked picture.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Handling the picked image shows a progress dialog while background work runs; waitFor
        // lets that work finish before the dialog is confirmed.
        val progress = ShadowDialog.getLatestDialog()
        waitFor { !progress.isShowing }
        ok(dialog)
        added = boards(a).last()
        // BG_CUSTOM marks a board whose background is the file returned by getCustomBgFile.
        assertEquals(Board.BG_CUSTOM, added.backgroundId)
        // A picture smaller than the screen keeps its size.
        val saved = BitmapFactory.decodeFile(added.getCustomBgFile(a).path)
        assertEquals(40 to 30, saved.width to saved.height)
    }

    @Test
    fun openBoardAndItsResults() {
        val a = start()
        recycler(a).getChildAt(1).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        val opened = started.intent
        // Request code 100 with an options bundle means the board opens through
        // startActivityForResult with a shared-element transition.
        assertEquals(BoardActivity::class.java.name to 100, opened.component!!.className to started.requestCode)
        assertNotNull("shared-element transition", started.options)
        assertEquals(1, opened.getIntExtra("id", -1))
        // A tap from the list carries no transition extra; only a direct start by id sets it, to
        // false.
        assertFalse(opened.hasExtra("transition"))
        // A second tap is ignored while the board is open.
        recycler(a).getChildAt(0).performClick()
        assertNull(shadowOf(a).nextStartedActivityForResult)
        // Result 502 only ends the open-board state, so the taps in back() work again.
        shadowOf(a).receiveResult(opened, 502, null)
        // As Android returns: the list restarts (onRestart, onStart), then gets the result, then resumes.
        val c = controllers[0]
        // Taps tile 1, then replays Android's order on return: pause, stop and restart, then the
        // result with the given code, then resume.
        fun back(code: Int) {
            val shown = tap(a, 1)
            c.pause().stop().restart()
            shadowOf(a).receiveResult(shown, code, null)
            c.resume(); idle()
        }
        // Result 501 leaves the list unchanged and the activity running.
        back(501)
        assertEquals(listOf("Home", "Work", "Ideas"), names(a))
        assertFalse(a.isFinishing)
        // 500: the board was deleted on its screen.
        back(500)
        // Result 500 removes the board at tile 1, Work, from both the list and the saved JSON.
        assertEquals(listOf("Home", "Ideas"), names(a))
        assertFalse(savedJson(a).contains("Work"))

        // Started with an id: that board opens at once; returning closes the list, unless 502.
        val direct = start(Intent().putExtra("id", 2))
        // The board start is recorded while the activity is set up, before any tap.
        val shown = shadowOf(direct).nextStartedActivityForResult.intent
        assertEquals(2 to false, shown.getIntExtra("id", -1) to shown.getBooleanExtra("transition", true))
        shadowOf(direct).receiveResult(shown, 502, null)
        // After 502 the directly started activity stays open and works as a normal list.
        assertFalse(direct.isFinishing)
        assertEquals("after 502 a tap opens a board again", 0, tap(direct, 0).getIntExtra("id", -1))
        // 500 on this path, in Android's order after the first onResume, deletes the board too.
        val again = start(Intent().putExtra("id", 0))
        val home = shadowOf(again).nextStartedActivityForResult.intent
        controllers.last().pause().stop().restart()
        shadowOf(again).receiveResult(home, 500, null)
        controllers.last().resume(); idle()
        assertEquals(listOf("Ideas"), names(again))
        assertFalse(savedJson(again).contains("Home"))
        // Unlike 502, a deletion on the direct path also finishes the list activity.
        assertTrue(again.isFinishing)
    }

    @Test
    fun swipeDeletesAfterConfirmationAndDragReorders() {
        val a = start()
        val r = recycler(a)
        var tile = r.getChildAt(0)
        val x = (tile.left + tile.right) / 2f
        val y = (tile.top + tile.bottom) / 2f
        touch(r, MotionEvent.ACTION_DOWN, x, y)
        // Ten moves that end a full list width to the right of the start count as a swipe to the
        // right.
        for (i in 1..10) touch(r, MotionEvent.ACTION_MOVE, x + i * r.width / 10f, y)
        touch(r, MotionEvent.ACTION_UP, x + r.width, y)
        // One second of looper time lets the swipe animation end and the confirmation dialog
        // appear.
        idle(1000)
        val confirm = ShadowDialog.getLatestDialog()
        assertNotNull("swipe asks for confirmation", confirm)
        ok(confirm)
        assertEquals(listOf("Work", "Ideas"), names(a))
        assertFalse(savedJson(a).contains("Home"))
        // Widgets hear of it through an explicit broadcast to the app's own package.
        assertEquals(a.packageName, shadowOf(a.application).broadcastIntents.last { it.action == "com.quanevex.postit.UPDATE_BOARD" }.`package`)

        // Long press, then drag the first tile over the second one.
        touch(r, MotionEvent.ACTION_DOWN, x, y)
        // Holding the pointer still for a second of fake time triggers the long press that starts
        // a drag.
        idle(1000)
        // Moves of a fifteenth of the width, with 20 ms idles, let the drag handling follow the
        // pointer; the ten steps end two thirds of the width to the right.
        for (i in 1..10) { touch(r, MotionEvent.ACTION_MOVE, x + i * r.width / 15f, y); idle(20) }
        touch(r, MotionEvent.ACTION_UP, x + r.width * 10 / 15f, y)
        idle(1000)
        assertEquals(listOf("Ideas", "Work"), names(a))
        // The saved JSON lists Ideas before Work, so the new order is persisted.
        assertTrue(savedJson(a).indexOf("Ideas") < savedJson(a).indexOf("Work"))
        assertEquals("a tap after the drag opens the board now in that place", 2, tap(a, 0).getIntExtra("id", -1))
    }

    /** A picked document whose content is [bytes]. */
    private fun document(a: Activity, bytes: ByteArray): Uri = Uri.parse("content://documents/${bytes.contentHashCode()}")
        .also { shadowOf(a.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes)) }

    /**
     * Opens the manage-boards dialog from the options menu and presses one of its buttons by id.
     */
    private fun manage(a: BoardsActivity, button: Int) {
        clickMenu(a, R.string.manage_boards)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(button).performClick()
        idle()
    }

    @Test
    fun backupAndRestoreRoundTrip() {
        val a = start()
        val list = boards(a)
        // Ideas is removed, so only Home and Work go into the backup.
        list.removeBoard(list[2], a)
        val home = list[0]
        val note = Note(home.id, 0).apply {
            text = "Milk"
            strokes.add(DrawPath(DrawBrush(1, 5f, Color.RED), arrayListOf(DrawPoint(1f, 2f, 0.5f), DrawPoint(3f, 4f, 0f))))
        }
        // readNotes loads and returns the board's note list, which is edited in place and then
        // written with writeNotes.
        home.readNotes(a).add(NoteView(note))
        home.writeNotes(a)
        val photo = byteArrayOf(9, 8, 7)
        // A photo file named after the note, so the backup must carry note image files as well as
        // note data.
        a.openFileOutput(note.filename(Note.ImageType.Photo), 0).use { it.write(photo) }
        val work = list[1]
        val background = byteArrayOf(1, 2, 3, 4, 5)
        work.getCustomBgFile(a).writeBytes(background)
        // The background id is set only on the in-memory board; the backup reads it from the list
        // held by the adapter.
        work.backgroundId = Board.BG_CUSTOM

        manage(a, R.id.backup)
        val create = shadowOf(a).nextStartedActivityForResult
        // Backup asks for a document to create, with request 5001 and a suggested title ending in
        // .nbd.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to 5001, create.intent.action to create.requestCode)
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".nbd"))
        val written = ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/backup.nbd")
        // The chosen URI is backed by an in-memory stream, so written ends up holding the backup
        // bytes.
        shadowOf(a.contentResolver).registerOutputStream(uri, written)
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast())

        // removeBoards deletes the boards together with their background and photo files, as the
        // next check confirms.
        list.removeBoards(a)
        assertFalse(work.getCustomBgFile(a).exists() || a.getFileStreamPath(note.filename(Note.ImageType.Photo)).exists())
        manage(a, R.id.open)
        val open = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to 5002, open.intent.action to open.requestCode)
        // The saved bytes come back through a registered content URI as the document to restore.
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(document(a, written.toByteArray())))
        assertEquals(a.getString(R.string.load_success), ShadowToast.getTextOfLatestToast())

        assertEquals(listOf("Home", "Work"), names(a))
        assertTrue(savedJson(a).contains("Work"))
        // The note text, strokes, photo and background file are compared with what existed before
        // the boards were removed.
        val restored = boards(a)[0].readNotes(a).single().note
        assertEquals("Milk" to note.strokes, restored.text to restored.strokes)
        assertArrayEquals(photo, a.openFileInput(restored.filename(Note.ImageType.Photo)).use { it.readBytes() })
        assertEquals(Board.BG_CUSTOM, boards(a)[1].backgroundId)
        assertArrayEquals(background, boards(a)[1].getCustomBgFile(a).readBytes())
    }

    @Test
    fun restoreRejectsBadFilesAndIgnoresCancelledPick() {
        val a = start()
        val newer = ByteArrayOutputStream()
        // A stream that starts with these three ints must get the same error toast as plain text
        // and leave the three boards in place.
        DataOutputStream(newer).use { it.writeInt(2024743832); it.writeInt(3); it.writeInt(0) }
        for (bytes in listOf("shopping list".toByteArray(), newer.toByteArray())) {
            manage(a, R.id.open)
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(document(a, bytes)))
            assertEquals(a.getString(R.string.load_error), ShadowToast.getTextOfLatestToast())
            assertEquals(listOf("Home", "Work", "Ideas"), names(a))
        }
        // A cancelled pick must neither toast nor change the list, so the toast count is compared
        // before and after.
        val toasts = ShadowToast.shownToastCount()
        manage(a, R.id.open)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(3, names(a).size)
    }

    @Test
    fun removeAllBoardsAfterConfirmation() {
        val a = start()
        // Remove all opens a confirmation on top of the manage dialog; confirming it empties the
        // list, saves [] and closes both dialogs.
        manage(a, R.id.remove_all)
        val manageDialog = ShadowAlertDialog.getLatestAlertDialog()
        ok(ShadowDialog.getLatestDialog())
        assertEquals(emptyList<String>(), names(a))
        assertEquals("[]", savedJson(a))
        // The empty-state text becomes visible once no boards remain.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.empty_text).visibility)
        assertEquals(a.getString(R.string.all_boards_removed), ShadowToast.getTextOfLatestToast())
        assertFalse(manageDialog.isShowing)
    }

    @Test
    fun optionsMenuAboutShowsVersion() {
        val a = start()
        clickMenu(a, R.string.menu_about)
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        // The message is the app name followed by a version string.
        assertEquals(a.getString(R.string.app_name) + " 1.0", about.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun ratingRequestAfterFifthReturnAtMostEveryThreeDays() {
        val a = start()
        val day = 24L * 60 * 60 * 1000
        val rate = a.getSharedPreferences("RatePrefs", 0)
        val t0 = System.currentTimeMillis()
        // Setting FirstTime four days back puts first use more than three days ago, so only the
        // number of returns holds the request back.
        rate.edit().putLong("FirstTime", t0 - 4 * day).commit()
        // Each return from a board bumps RateCount; no return before the fifth stores LastDlgOpen,
        // and the fifth one does.
        repeat(5) {
            assertFalse(rate.contains("LastDlgOpen"))
            shadowOf(a).receiveResult(tap(a, 0), Activity.RESULT_CANCELED, null)
            idle()
        }
        assertEquals(5, rate.getInt("RateCount", 0))
        val asked = rate.getLong("LastDlgOpen", 0)
        assertTrue(asked >= t0)
        // Within three days of the last request nothing is asked; after them it is again.
        shadowOf(a).receiveResult(tap(a, 0), Activity.RESULT_CANCELED, null)
        assertEquals(asked, rate.getLong("LastDlgOpen", 0))
        // Moving LastDlgOpen four days back lets the next return ask again and store the current
        // time.
        rate.edit().putLong("LastDlgOpen", t0 - 4 * day).commit()
        shadowOf(a).receiveResult(tap(a, 0), Activity.RESULT_CANCELED, null)
        assertTrue(rate.getLong("LastDlgOpen", 0) >= t0)
        // The rating flow leaves the boards untouched.
        assertEquals(listOf("Home", "Work", "Ideas"), names(a))
    }
}
