/*
 * Drives the board screen as a user would, through touches, menu item ids, dialogs and activity
 * results, then checks the board's notes, its saved files and the preferences. Each test seeds or
 * looks up boards through the process-wide Boards instance and opens one with start(), which
 * records the controller. The gesture helpers build MotionEvents in the board layout's coordinates
 * and idle the main looper so posted work runs. before() and after() clear the Boards singleton
 * and the FileProvider root cache, tear down each started activity that is still alive, and stop
 * Koin, so no state crosses between tests. The photo test swaps in a shadow camera whose images
 * come from image().
 */
package com.quanevex.postit.board

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.di.setup.BrushDefaults
import app.di.setup.DisplayHelper
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.gson.Gson
import com.quanevex.postit.R
import com.quanevex.postit.boards.Boards
import com.quanevex.postit.draw.DrawBrush
import com.quanevex.postit.note.Note
import com.quanevex.postit.note.NoteView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.BaseCursor
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The board screen, driven as a user drives it: touches on the board and notes, menus, dialogs. */
@RunWith(RobolectricTestRunner::class)
class BoardActivityTest {
    /**
     * The Robolectric application, used as the context for files, preferences and Boards.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds every controller start() builds, so after() can tear down activities the test left
     * running; pause or recreate in a test act on the same controller.
     */
    private val controllers = ArrayList<ActivityController<BoardActivity>>()

    /** The device's back camera: focuses at once, delivers a 300x200 JPEG and refuses a preview size it lacks. */
    @Implements(Camera::class)
    class DeviceCamera : ShadowCamera() {
        @Implementation override fun setParameters(p: Camera.Parameters) {
            // Fails as a device's camera does when the requested preview size is not in the
            // supported list, so the screen has to pick one of the supported sizes.
            if (p.previewSize !in p.supportedPreviewSizes) throw RuntimeException("setParameters failed")
            super.setParameters(p)
        }
        // Reports success synchronously on the calling thread, so focusing never waits.
        @Implementation override fun autoFocus(cb: Camera.AutoFocusCallback?) { cb!!.onAutoFocus(true, null) }
        @Implementation override fun takePicture(s: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            // The shutter callback runs first, then the JPEG callback gets a 300x200 landscape
            // image; the raw callback is ignored.
            s?.onShutter(); jpeg!!.onPictureTaken(image(300, 200), null)
        }
    }

    @Before fun before() {
        // DisplayHelper's shared instance is cleared too, so nothing from an earlier test's
        // activity is kept in it.
        resetBoards(); DisplayHelper.instance = null
        // The share FileProvider keeps its roots process-wide; each test has its own data directory
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun after() {
        // Skips activities already destroyed, for example by a delete that finished the screen, so
        // no lifecycle is driven twice.
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        resetBoards()
        // The application started Koin; it must be stopped before the next test's application
        // starts it again.
        stopKoin()
    }

    /** Boards is a process-wide single instance: each test starts from a fresh process state. */
    private fun resetBoards() = Boards::class.java.getDeclaredField("boards").run { isAccessible = true; set(null, null) }

    /**
     * Reads Gson from Koin's global context, so Koin must already be started; seed() calls this
     * before any activity is built.
     */
    private fun boards() = Boards.getInstance(app, GlobalContext.get().get<Gson>())

    /**
     * Runs main-looper tasks that fall due within ms of simulated time; with 0, only the tasks
     * already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: () -> Boolean) {
        // Polls for up to 10 seconds of real time, sleeping 20 ms and idling the looper on each
        // pass, for work finished on other threads or by animations; it fails with "timed out"
        // when the time runs out.
        val end = System.currentTimeMillis() + 10000
        while (!what()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(20); idle() }
    }

    /** Opens a board the way the boards screen does (no shared-element view). */
    private fun start(id: Int = 0, animation: Boolean = false): ActivityController<BoardActivity> {
        // Written before the activity is built so it reads the value at creation; tests pass true
        // only when they wait out the open and close animation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("animation", animation).commit()
        val intent = Intent(app, BoardActivity::class.java).putExtra("id", id).putExtra("transition", false)
        val c = Robolectric.buildActivity(BoardActivity::class.java, intent).setup()
        // Recorded for teardown first; window focus is then reported as a real window would report
        // it, with idles on either side so posted work runs.
        controllers.add(c); idle(); c.windowFocusChanged(true); idle(); return c
    }

    /** Writes notes at the given screen fractions into the board's notes file. */
    private fun seed(id: Int, vararg xy: Pair<Float, Float>): Board = boards().getBoard(id)!!.apply {
        // Each pair becomes a note built from the board id and its index, at those fractions: 0.2f
        // to 0.7f sits 20% across and 70% down. The board's note list is replaced, not added to.
        notes = ArrayList(xy.mapIndexed { i, (x, y) -> NoteView(Note(id, i).apply { this.x = x; this.y = y }) })
        // Saved before start(), so the screen finds these notes when it loads the board.
        writeNotes(app)
    }

    private fun board(a: Activity): FrameLayout = a.findViewById(R.id.action_board_layout)

    /** One gesture on v: down at the first point, moves, up at the last, 50 ms apart; hold waits after down. */
    private fun touch(v: View, vararg pts: Pair<Float, Float>, hold: Long = 0) {
        // Every event shares this down time. Event times step by 50 ms, and each event after the
        // first is also shifted by hold: three points with hold 2500 give down, down+2550 and
        // down+2600.
        val down = SystemClock.uptimeMillis()
        pts.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; pts.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val e = MotionEvent.obtain(down, down + 50L * i + (if (i > 0) hold else 0), action, x, y, 0)
            v.dispatchTouchEvent(e); e.recycle()
            // The hold is waited out in real time and the looper idled, so anything the down set
            // off has run before the next event arrives.
            if (i == 0 && hold > 0) { Thread.sleep(hold); idle() }
        }
        idle()
    }

    /** A point of the board outside an open note. */
    private val outside = 10f to 300f

    /**
     * A down and an up at the same point, 50 ms apart.
     */
    private fun tap(a: Activity, p: Pair<Float, Float>) = touch(board(a), p, p)

    /** Centre of a view in the board layout's coordinates. */
    private fun centre(a: Activity, id: Int): Pair<Float, Float> {
        val r = android.graphics.Rect(); val b = android.graphics.Rect()
        // Both rectangles are in window coordinates; subtracting the board's top-left corner gives
        // the point touch() expects, because events go to the board layout.
        a.findViewById<View>(id).getGlobalVisibleRect(r); board(a).getGlobalVisibleRect(b)
        return Pair((r.centerX() - b.left).toFloat(), (r.centerY() - b.top).toFloat())
    }

    /**
     * Depth-first list of v and every descendant, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Takes the last snackbar found in the walk, or null when none is showing.
     */
    private fun snackbar(a: Activity) = views(a.window.decorView).filterIsInstance<SnackbarContentLayout>().lastOrNull()

    /**
     * A fresh menu that only onPrepareOptionsMenu fills, so findItem returns exactly the items
     * that method adds, with the enabled state it sets.
     */
    private fun menu(a: BoardActivity) = RoboMenu(a).also { a.onPrepareOptionsMenu(it) }

    /**
     * A menu item carrying only an id stands in for a tap on that entry; the looper is idled so
     * dialogs and results appear.
     */
    private fun select(a: BoardActivity, id: Int) { a.onOptionsItemSelected(RoboMenuItem(id)); idle() }

    private fun tools(a: Activity, id: Int) = a.findViewById<ViewGroup>(id)

    /** The open note's view takes the drawing touches; it is brought on top of the board. */
    private fun stroke(a: Activity) { val b = board(a); touch(b.getChildAt(b.childCount - 1), 20f to 20f, 60f to 60f, 100f to 100f) }

    private fun dialogItem(a: BoardActivity, list: Int, position: Int) {
        val f = a.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        val r = f.requireView().findViewById<RecyclerView>(list)
        // The dialog's list is laid out 800 wide and at most 2000 tall so that its view holders
        // exist; a position outside the laid-out rows gives null and fails.
        r.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        r.layout(0, 0, 800, r.measuredHeight)
        r.findViewHolderForAdapterPosition(position)!!.itemView.performClick(); idle()
    }

    @Test
    fun openBoardPlacesNotesFlippedAfterRotationOnCustomBackground() {
        // Landscape is added to the qualifiers before the activity is built, while the seeded
        // fractions are in portrait.
        RuntimeEnvironment.setQualifiers("+land")
        val b = seed(1, 0.2f to 0.7f)
        // ImageIO does not create missing folders, so the snaps folder is made before the
        // background image is written.
        File(app.filesDir, "snaps").mkdirs()
        ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", b.getCustomBgFile(app))
        // Set on the shared Board object, which start() shows through the same Boards instance.
        b.backgroundId = Board.BG_CUSTOM
        val a = start(1).get()
        // Saved in portrait, shown in landscape: a quarter turn of the screen fractions
        val n = b.notes.single()
        // Portrait (0.2, 0.7) turns into (0.7, 0.8): the new x is the old y, and the new y is 1
        // minus the old x.
        assertEquals(0.7f, n.note.x, 1e-5f); assertEquals(0.8f, n.note.y, 1e-5f); assertTrue(b.landscape)
        val lp = n.layoutParams
        // The note's centre, its margin plus half its size, must land at that fraction of the
        // board, within 1.5 px of rounding.
        assertEquals(0.7f * board(a).width, lp.leftMargin + lp.width / 2f, 1.5f)
        assertEquals(0.8f * board(a).height, lp.topMargin + lp.height / 2f, 1.5f)
        val bg = (a.findViewById<ImageView>(R.id.action_board_bg_image_view).drawable as BitmapDrawable).bitmap
        // The shown bitmap is the 600-pixel-wide custom picture.
        assertEquals(600, bg.width)
    }

    @Test
    fun addNotesFromTheStackAndMoveThem() {
        val c = start(); val a = c.get(); val b = boards().getBoard(0)!!
        val stack = centre(a, R.id.action_board_stack)
        tap(a, stack)                                         // stack colour 0 -> 1
        touch(board(a), stack, 100f to 150f, 100f to 150f)    // drag off the stack
        val first = b.notes.single()
        assertEquals(1, first.note.colorIndex); assertSame(first, a.mSelectedNote); assertEquals(1f, a.mScale)
        // Note x is a fraction of the board's width: a drop at 100 px on the 320-px board gives
        // 100/320 = 0.3125.
        assertEquals(100f / 320, first.note.x, 1e-5f)
        // A fresh Board reading the file finds the new note, so it is saved when added and not
        // only at pause.
        assertEquals(1, Board(0, "").readNotes(app).size)
        tap(a, outside)                                   // closes it
        assertNull(a.mSelectedNote)
        touch(board(a), stack, stack, hold = 2500)            // a long press takes one at the finger
        val second = b.notes[1]
        // Placed under the finger, so its x is the stack centre's x over the 320-px width.
        assertSame(second, a.mSelectedNote); assertEquals(1f, a.mScale); assertEquals(stack.first / 320, second.note.x, 1e-5f)
        tap(a, outside)
        touch(board(a), stack, 200f to 100f, 200f to 100f)    // and it is dragged off the stack
        assertEquals(200f / 320, second.note.x, 1e-5f)
        repeat(5) { tap(a, stack) }                           // 1 + 5 wraps to colour 0
        touch(board(a), stack, 250f to 100f, 250f to 100f)
        assertEquals(0, b.notes[2].note.colorIndex)
        tap(a, outside)
        touch(board(a), 100f to 150f, 200f to 300f, 200f to 300f)   // drag the first note; dropped on top
        // The dragged note moves to the end of the list, which is drawn on top, and is not left
        // open.
        assertSame(first, b.notes.last()); assertNull(a.mSelectedNote)
        // Pausing saves; y is 300 px of the board's 470-px height.
        c.pause()
        val saved = Board(0, "").readNotes(app).single { it.note.id == first.note.id }.note
        assertEquals(200f / 320, saved.x, 1e-5f); assertEquals(300f / 470, saved.y, 1e-5f)
    }

    @Test
    fun openCloseAndReopenNote() {
        val b = seed(0, 0.5f to 0.5f)
        val c = start(); var a = c.get()
        // Found once; its visibility is then checked as notes open and close.
        val ad = views(a.window.decorView).filterIsInstance<AdView>().single()
        // The centre of the 320x470 board, where the note seeded at 0.5, 0.5 sits.
        val p = 160f to 235f
        tap(a, p)
        assertSame(b.notes[0], a.mSelectedNote)
        assertEquals(View.VISIBLE, tools(a, R.id.action_board_tools_root).visibility); assertEquals(View.GONE, ad.visibility)
        tap(a, outside)                                       // a tap on the board closes it
        assertNull(a.mSelectedNote); assertEquals(View.VISIBLE, ad.visibility)
        tap(a, p); a.onBackPressed(); idle()                  // so does Back, without leaving
        assertNull(a.mSelectedNote); assertFalse(a.isFinishing)
        tap(a, p)
        c.recreate(); idle(); a = c.get()                     // saved on pause, reopened on resume
        // The open note's index is kept in the activity's own preferences; -1 is only the default
        // when no index is stored.
        assertEquals(0, a.getPreferences(Context.MODE_PRIVATE).getInt(BoardActivity.KEY_OPEN_NOTE_INDEX, -1))
        // The same Note object is open again at full scale, because the Boards singleton keeps the
        // board across the recreated activity.
        assertSame(b.notes[0], a.mSelectedNote); assertEquals(1f, a.mScale)
    }

    @Test
    fun drawWithEachBrushChooseColourAndSizeAndUndo() {
        val b = seed(0, 0.5f to 0.5f)
        val c = start(); var a = c.get()
        tap(a, 160f to 235f)
        val bottom = tools(a, R.id.action_board_tools_bottom)
        fun brush(i: Int) { bottom.getChildAt(i).findViewById<View>(R.id.action_board_brush_view).performClick(); idle() }
        val top = tools(a, R.id.action_board_tools_top)
        // Colour views carry ids 0 to 5 and size views follow from 6; a child with id 10000 is
        // visible only inside the chosen colour.
        top.findViewById<View>(2).performClick()              // pen colour 2
        top.findViewById<View>(6).performClick()              // pen size 0 (after the 6 colours)
        assertEquals(View.VISIBLE, top.findViewById<View>(2).findViewById<View>(10000).visibility)
        assertEquals(View.GONE, top.findViewById<View>(0).findViewById<View>(10000).visibility)
        stroke(a)
        // The first stroke uses the default brush, type 0; bottom positions 2, 3 and 0 then give
        // types 2, 3 and 1, as checked below.
        brush(2); stroke(a); brush(3); stroke(a); brush(0); stroke(a)
        val strokes = b.notes[0].note.strokes
        assertEquals(listOf(0, 2, 3, 1), strokes.map { it.brush.type })
        assertEquals(DrawBrush(0, BrushDefaults.penSizes[0], BrushDefaults.penColors[2]), strokes[0].brush)
        assertEquals(3, strokes[0].points.size)
        // Menu item 11 is enabled once the note has strokes.
        assertTrue(menu(a).findItem(11).isEnabled)
        // The revert button takes off the last stroke: four become three.
        a.findViewById<View>(R.id.action_board_button_revert).performClick()
        assertEquals(3, strokes.size)
        // Item 11 takes off one more, the type 3 stroke, leaving types 0 and 2.
        select(a, 11)
        assertEquals(listOf(0, 2), strokes.map { it.brush.type })
        c.pause()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // SelectedBrush holds the bottom position chosen last, 0, whose brush has type 1.
        assertEquals(0, prefs.getInt("SelectedBrush", -1))
        val saved = Gson().fromJson(prefs.getString("Brushes-1", ""), Array<DrawBrush>::class.java)
        // Every brush is stored as JSON in bottom order: position 0 holds type 1 and position 1
        // the pen, type 0.
        assertEquals(listOf(1, 0, 2, 3, 4), saved.map { it.type })
        // The paused controller is resumed, then recreated, so a new activity reads the saved
        // brushes.
        c.resume(); c.recreate(); idle(); a = c.get()         // read back: the pen keeps its choice
        val note = boards().getBoard(0)!!.notes[0]
        assertSame(note, a.mSelectedNote)
        // Bottom position 1 is the pen, which comes back with size 0 and colour 2.
        tools(a, R.id.action_board_tools_bottom).getChildAt(1).findViewById<View>(R.id.action_board_brush_view).performClick(); idle()
        stroke(a)
        assertEquals(DrawBrush(0, BrushDefaults.penSizes[0], BrushDefaults.penColors[2]), note.note.strokes.last().brush)
    }

    @Test
    fun typeTextWithTheTextBrush() {
        val b = seed(0, 0.5f to 0.5f)
        val c = start(); val a = c.get()
        tap(a, 160f to 235f)
        // Bottom position 4 is the text brush, type 4, which shows the edit box.
        tools(a, R.id.action_board_tools_bottom).getChildAt(4).findViewById<View>(R.id.action_board_brush_view).performClick(); idle()
        val edit = a.findViewById<EditText>(R.id.action_board_edit_text)
        assertEquals(View.VISIBLE, edit.visibility)
        edit.setText("Buy milk")
        val top = tools(a, R.id.action_board_tools_top)
        // Colour 1, then size 0, whose view comes after the six colours.
        top.findViewById<View>(1).performClick(); top.findViewById<View>(6).performClick(); idle()
        assertEquals(BrushDefaults.textColors[1], edit.currentTextColor)
        stroke(a)                                             // touches go to the text, not to strokes
        val note = b.notes[0].note
        assertEquals(0, note.strokes.size)
        tap(a, outside)
        // Closing the note hides the edit box; the typed text stays on the note, as the saved file
        // shows after pause.
        assertEquals(View.GONE, edit.visibility)
        c.pause()
        val saved = Board(0, "").readNotes(app).single().note
        assertEquals("Buy milk", saved.text)
        assertEquals(DrawBrush(4, BrushDefaults.textSizes[0], BrushDefaults.textColors[1]), saved.textBrush)
    }

    @Test
    fun noteMenuAndActionsMenu() {
        val b = seed(0, 0.5f to 0.5f)
        // With animation on, opening and closing run over time and are waited for.
        val c = start(animation = true); val a = c.get()
        val p = 160f to 235f
        // Opening counts as done only once the scale reaches 1.
        fun open() { tap(a, p); waitFor { a.mScale == 1f } }
        fun closed() = waitFor { a.mSelectedNote == null && a.mAnimTimer == null }   // the closing animation too
        open()
        val n = b.notes[0]
        // Item 12 moves a note to another board and is enabled while other boards exist.
        assertTrue(menu(a).findItem(12).isEnabled)
        select(a, 10); dialogItem(a, R.id.colorRecyclerView, 4)            // colour
        assertEquals(4, n.note.colorIndex)
        select(a, 8); closed()                                             // copy
        // Copy adds a note offset by 0.03 each way, so 0.5 becomes 0.53 across and 0.47 down,
        // keeping colour 4.
        assertEquals(2, b.notes.size); assertEquals(0.53f, b.notes[1].note.x, 1e-5f); assertEquals(0.47f, b.notes[1].note.y, 1e-5f)
        assertEquals(4, b.notes[1].note.colorIndex)
        open(); select(a, 7)                                               // share
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an intent whose stream extra holds a uri for the note's image.
        assertNotNull(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The note the last tap opened, kept to check removal and Undo.
        val top = a.mSelectedNote!!
        select(a, 3)                                                       // delete, then Undo
        assertFalse(b.notes.contains(top))
        val bar = snackbar(a)!!
        assertEquals(a.getString(R.string.note_removed), bar.messageView.text.toString())
        bar.actionView.performClick(); idle()
        // Undo puts the same object back, at the end of the list.
        assertSame(top, b.notes.last())
        // Dialog position 1 is the Work board, id 1; the note leaves this board and lands in
        // Work's file.
        closed(); open(); select(a, 12); dialogItem(a, R.id.boardRecyclerView, 1) // move to Work
        assertFalse(b.notes.contains(top)); assertEquals(1, Board(1, "").readNotes(app).size)
        closed()
        touch(board(a), p, p, hold = 2500)                                // actions menu of the note below
        assertNull("the lifted finger leaves no note selected", a.mSelectedNote)
        val actions = a.findViewById<ViewGroup>(R.id.action_board_actions_menu)
        assertEquals(View.VISIBLE, actions.visibility)
        val move = actions.findViewById<View>(R.id.action_board_button_move)
        assertTrue(move.isEnabled)
        // The actions menu's tag is the note under the finger; its child 1 is remove.
        val under = actions.tag as NoteView
        actions.getChildAt(1).performClick(); idle()                       // remove
        assertFalse(b.notes.contains(under)); assertTrue(b.notes.isEmpty())
        snackbar(a)!!.actionView.performClick(); idle()                    // undo, then move it to Work
        touch(board(a), p, p, hold = 2500)
        move.performClick(); idle(); dialogItem(a, R.id.boardRecyclerView, 1)
        // Both notes now sit in Work's file and this board has none.
        assertTrue(b.notes.isEmpty()); assertEquals(2, Board(1, "").readNotes(app).size)
        boards().removeAll { it.id != 0 }                                  // one board left: no moving
        // A new note is dragged from the stack to p and opened; with one board left, move is
        // disabled.
        touch(board(a), centre(a, R.id.action_board_stack), p, p); waitFor { a.mScale == 1f }
        assertFalse(menu(a).findItem(12).isEnabled)
    }

    @Test
    @Config(shadows = [DeviceCamera::class])
    fun photoNotes() {
        // A back camera turned 90 degrees, so the 300x200 landscape picture comes out portrait.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val a = start().get(); val b = boards().getBoard(0)!!
        val camera = centre(a, R.id.action_board_stack_camera)
        touch(board(a), camera, 150f to 200f, 150f to 200f)
        val n = a.mSelectedNote!!
        // A note dragged from the camera stack starts with colour -1, before any photo.
        assertEquals(-1, n.note.colorIndex)
        // Without the permission the screen asks with request code 302 and shows no preview.
        assertEquals(302, shadowOf(a).lastRequestedPermission.requestCode)  // no permission yet: asked
        assertTrue(views(board(a)).none { it is TextureView })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The result is reported with the same code 302; once granted, one TextureView preview
        // appears.
        a.onRequestPermissionsResult(302, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED)); idle()
        val texture = views(board(a)).filterIsInstance<TextureView>().single()
        // Landscape, 700x600: the 800x600 picture is no preview size, and its wider shape is kept.
        val config = a.resources.configuration; val orientation = config.orientation
        config.orientation = Configuration.ORIENTATION_LANDSCAPE
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 700, 600)
        // The preview keeps the picture's 4:3 shape on the 700x600 surface: its width scales by
        // 800/700, about 1.143.
        assertEquals(800f / 700, FloatArray(9).also { texture.getTransform(null).getValues(it) }[Matrix.MSCALE_X], 1e-3f)
        config.orientation = orientation
        // The real orientation is restored and the surface offered again at 300x200 before the
        // shot.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 300, 200)
        // The camera and gallery buttons are the ImageViews with keepScreenOn set, the camera one
        // first.
        val buttons = views(board(a)).filter { it is ImageView && it.keepScreenOn }   // camera, gallery
        buttons[0].performClick(); idle()
        // Colour -2 marks a note that now holds a photo.
        assertEquals(-2, n.note.colorIndex)
        val photo = BitmapFactory.decodeFile(app.getFileStreamPath(n.note.filename(Note.ImageType.Photo)).path)
        assertTrue(photo.height > photo.width)                             // turned like the preview
        // The preview is taken down after the shot.
        assertTrue(views(board(a)).none { it is TextureView })
        tap(a, outside)
        // The gallery: the photo picker, a failed load, then the picked image turned by its EXIF
        touch(board(a), camera, 250f to 100f, 250f to 100f)
        val m = a.mSelectedNote!!
        assertTrue(m !== n)
        views(board(a)).filter { it is ImageView && it.keepScreenOn }.last().performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.action)
        // A file that does not exist fails to load: a snackbar shows the error and the note stays
        // at -1.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.filesDir, "gone.jpg")))); idle()
        assertEquals(a.getString(R.string.photo_load_error), snackbar(a)!!.messageView.text.toString())
        assertEquals(-1, m.note.colorIndex)
        val file = File(app.filesDir, "picked.jpg").apply { writeBytes(image(300, 200)) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val uri = Uri.fromFile(file)
        // The cursor gives the file's path for any column, so the screen can turn the uri into a
        // path.
        shadowOf(a.contentResolver).setCursor(uri, object : BaseCursor() {   // the media store's path of the image
            override fun moveToFirst() = true
            override fun getColumnIndex(columnName: String?) = 0
            override fun getString(columnIndex: Int) = file.path
            override fun close() {}
        })
        // Delivered straight to onActivityResult with request code 301, without matching a started
        // activity.
        shadowOf(a).callOnActivityResult(301, Activity.RESULT_OK, Intent().setData(uri)); idle()
        assertEquals(-2, m.note.colorIndex)
        val picked = BitmapFactory.decodeFile(app.getFileStreamPath(m.note.filename(Note.ImageType.Photo)).path)
        // The 300x200 image, turned by its EXIF rotation, is saved taller than wide.
        assertTrue(picked.height > picked.width)
        assertEquals(2, b.notes.size)
    }

    @Test
    fun boardMenu() {
        val b = boards().getBoard(2)!!
        val a = start(2).get()
        assertNotNull(menu(a).findItem(6))                                 // remove ads, while unpaid
        // Item 4 opens the board's settings dialog.
        select(a, 4)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing spinner position 3 changes the background at once, with no confirmation.
        dialog.findViewById<Spinner>(R.id.backgroundSp)!!.setSelection(3, false); idle()
        assertEquals(3, b.backgroundId)
        dialog.findViewById<Spinner>(R.id.backgroundSp)!!.setSelection(7, false); idle()   // own picture
        val pick = shadowOf(a).nextStartedActivityForResult
        // Picking an own picture starts the gallery with request code 900.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to 900, pick.intent.data to pick.requestCode)
        // A file that is no picture (as on a device, it decodes to nothing): the background stays.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        shadowOf(a).callOnActivityResult(900, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "bg.txt").apply { writeText("text") })))
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        // The dialog closes, the background stays 3, and a toast shows the load error.
        assertEquals(3 to a.getString(R.string.bg_load_error), b.backgroundId to ShadowToast.getTextOfLatestToast())
        ShadowBitmapFactory.setAllowInvalidImageData(true)
        val png = File(app.cacheDir, "bg.png"); ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", png)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor { b.backgroundId == Board.BG_CUSTOM && !ShadowDialog.getLatestDialog().isShowing }
        // A picture larger than the screen is brought down to the screen's longer side.
        val longer = a.resources.displayMetrics.run { maxOf(widthPixels, heightPixels) }
        // The 640x480 picture's width comes out equal to the display's longer side.
        assertEquals(longer, (a.findViewById<ImageView>(R.id.action_board_bg_image_view).drawable as BitmapDrawable).bitmap.width)
        dialog.findViewById<EditText>(R.id.nameEdit)!!.setText("Garden")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Garden", a.findViewById<TextView>(R.id.action_board_name).text.toString())
        // Dropping the singleton makes Boards load again, so the new name must have been saved.
        resetBoards(); assertEquals("Garden", boards().getBoard(2)!!.name)
        select(a, 9)                                                       // share the board
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Sharing writes the board's image into the cache as board02.png.
        assertEquals("image/png", share.type); assertTrue(File(a.cacheDir, "board02.png").exists())
        select(a, 2)                                                       // about
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        select(a, 5)                                                       // delete
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Confirming the delete finishes the screen with RESULT_REMOVED.
        assertEquals(BoardActivity.RESULT_REMOVED, shadowOf(a).resultCode); assertTrue(a.isFinishing)
    }

    @Test
    fun homeAndBackReturnToTheListSavingTheSnapshot() {
        val a = start(0).get()
        select(a, android.R.id.home)
        // Home finishes the screen with RESULT_LIST.
        assertEquals(BoardActivity.RESULT_LIST, shadowOf(a).resultCode); assertTrue(a.isFinishing)
        // Deleted first, so a non-zero length later shows it was written again.
        val snap = File(app.filesDir, "snaps/.note_snap_Grid-1.png").apply { delete() }
        val c = start(1); val d = c.get()
        touch(board(d), centre(d, R.id.action_board_stack), 100f to 150f, 100f to 150f)
        // The first Back closes the note the drag opened; the second one leaves.
        d.onBackPressed(); idle()                                           // closes the note
        assertFalse(d.isFinishing)
        d.onBackPressed(); idle()
        // A note was added, so the screen returns RESULT_CHANGED.
        assertEquals(BoardActivity.RESULT_CHANGED, shadowOf(d).resultCode); assertTrue(d.isFinishing)
        // The board's bitmap is cached at once, while the snapshot file is written later, hence
        // the wait.
        assertNotNull(ui.BoardAdapter.bitmapCache[1])
        waitFor { snap.length() > 0 }
    }

    companion object {
        /**
         * Encodes an all-black RGB image of w by h as JPEG bytes, used by the shadow camera and
         * for the picked file.
         */
        fun image(w: Int, h: Int): ByteArray =
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    }
}
