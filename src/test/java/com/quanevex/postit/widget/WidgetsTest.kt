/*
 * Tests the home-screen widget providers and their remote-views factories, with Robolectric's
 * ShadowAppWidgetManager, extended by Host, as the launcher. Widgets are created through the
 * shadow and their buttons are clicked on the inflated views. Factory items are rendered and
 * tapped as a StackView would render and tap them, while Host records which widget ids got
 * data-change notices. The process-wide Boards list is cleared before and after each test, so it
 * is rebuilt from the app's storage, starting from Home, Work and Ideas. Each widget's board
 * position is kept in widget_prefs under widget_board_index plus the widget id.
 */
package com.quanevex.postit.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.preference.SeekBarPreference
import android.preference.SwitchPreference
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.StackView
import android.widget.TextView
import app.widget.UPDATE_ACTION
import com.google.gson.Gson
import com.quanevex.postit.EditPreferences
import com.quanevex.postit.R
import com.quanevex.postit.board.Board
import com.quanevex.postit.boards.Boards
import com.quanevex.postit.boards.BoardsActivity
import com.quanevex.postit.note.Note
import com.quanevex.postit.note.NoteView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/** The home-screen widgets, with Robolectric's AppWidgetManager as the home screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetsTest.Host::class])
class WidgetsTest {

    /** The home screen also merges partial updates into the widget and records data-change notices. */
    @Implements(AppWidgetManager::class)
    class Host : ShadowAppWidgetManager() {
        @Implementation
        protected fun partiallyUpdateAppWidget(id: Int, views: RemoteViews) {
            // Partial updates are applied onto the view the shadow already holds for the widget,
            // so later lookups see the new title and buttons.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id))
        }

        @Implementation
        protected fun notifyAppWidgetViewDataChanged(ids: IntArray, viewId: Int) {
            // Every data-change notice must target the stack view; any other view id fails the
            // test.
            assertEquals(R.id.stackView, viewId)
            changed += ids.toList()
        }

        /**
         * Shared by all instances and tests, so setUp clears it.
         */
        companion object { val changed = mutableListOf<Int>() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val host = shadowOf(manager)
    private lateinit var boards: Boards
    /**
     * The per-widget board index store, read directly to check what the provider saved.
     */
    private val widgetPrefs = app.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        dropBoards()
        // After dropBoards, getInstance rebuilds the list using the Gson object registered in
        // Koin.
        boards = Boards.getInstance(app, GlobalContext.get().get<Gson>())
        Host.changed.clear()
    }

    @After
    fun tearDown() {
        // Resets the recreate flag that boardStackWidget turns on.
        host.setAlwaysRecreateViewsDuringUpdate(false)
        dropBoards()
        stopKoin()
    }

    /** The process-wide board list outlives a test; the next one loads it again from its own storage. */
    private fun dropBoards() = Boards::class.java.getDeclaredField("boards").run { isAccessible = true; set(null, null) }

    private fun addNote(board: Board, text: String) {
        // Reading first loads the notes already saved, so the new note is appended and
        // getNewNoteId sees the ids in use.
        board.readNotes(app)
        board.notes.add(NoteView(Note(board.id, board.getNewNoteId()).also { it.text = text }))
        board.writeNotes(app)
    }

    private fun title(widgetId: Int) = host.getViewFor(widgetId).findViewById<TextView>(R.id.board_name).text.toString()

    /**
     * Returns -99 when nothing is stored, to tell an absent index from stored values such as -1.
     */
    private fun index(widgetId: Int) = widgetPrefs.getInt("widget_board_index$widgetId", -99)

    /**
     * Starts the service named by the provider's intent, asks it for the factory and loads the
     * data as a host does before reading items.
     */
    private fun factory(widgetId: Int): RemoteViewsService.RemoteViewsFactory {
        val provider = host.getAppWidgetProviderFor(widgetId) as app.widget.BoardWidgetProvider
        val intent = provider.createServiceIntent(app, widgetId)
        val service = Robolectric.setupService(Class.forName(intent.component!!.className).asSubclass(RemoteViewsService::class.java))
        return service.onGetViewFactory(intent).also { it.onDataSetChanged() }
    }

    /** Shows one factory item in the widget's stack as the home screen does, and taps it. */
    private fun tapItem(widgetId: Int, item: RemoteViews) {
        val widgetStack = host.getViewFor(widgetId).findViewById<StackView>(R.id.stackView)
        // A fresh stack with the widget's item template and item-click handling shows the item.
        val stack = StackView(app).apply { tag = widgetStack.tag; onItemClickListener = widgetStack.onItemClickListener }
        // The item is marked as a collection child, as a home screen marks stack items, before it
        // is inflated into the stack.
        item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
        val view = item.apply(app, stack)
        stack.adapter = object : BaseAdapter() {
            override fun getCount() = 1
            override fun getItem(position: Int) = null
            override fun getItemId(position: Int) = 0L
            // The first call returns the view inflated above; once that view has a parent, later
            // calls inflate a fresh copy.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) =
                if (view.parent == null) view else item.apply(app, stack)
        }
        // A tap on a view with its own click response is handled there; on the item's root, by the stack.
        val image = view.findViewById<View>(R.id.image)
        if (image.hasOnClickListeners()) image.performClick() else stack.performItemClick(view, 0, 0L)
        // Idling delivers the activity start posted by the click handling.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openedBoardId(): Int {
        // The tap must start BoardsActivity; its id extra names the board, and -1 means it was
        // started without an id.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(BoardsActivity::class.java.name, started.component!!.className)
        return started.getIntExtra("id", -1)
    }

    private fun bitmap(item: RemoteViews) =
        (item.apply(app, null).findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap

    /**
     * Size options in dp; the snapshot size follows only the min width and the max height, the two
     * values set here.
     */
    private fun sized(widthDp: Int, heightDp: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
    }

    @Test
    fun noteStackWidget() {
        // The only note is on Work, index 1, so Home shows an empty stack and Work shows one item.
        addNote(boards[1], "Milk")
        val id = host.createWidget(PostitWidgetNoteStackProvider::class.java, R.layout.widget_list_item)
        val widget = host.getViewFor(id)
        assertEquals("Home", title(id))
        val stack = widget.findViewById<StackView>(R.id.stackView)
        // The stack's empty view is the widget's empty view, shown while Home has no notes.
        assertSame(widget.findViewById<View>(R.id.empty), stack.emptyView)
        assertEquals(0, factory(id).count)

        widget.findViewById<Button>(R.id.nextBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Work", title(id))
        assertEquals(1, index(id))
        // Switching boards sends a data-change notice for this widget, which Host records.
        assertTrue(id in Host.changed)

        val notes = factory(id)
        assertEquals(1, notes.count)
        val item = notes.getViewAt(0)
        assertNotNull(bitmap(item))
        tapItem(id, item)
        // With widget_open_board left unset, a tap opens the board that the note belongs to.
        assertEquals(boards[1].id, openedBoardId())

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("widget_open_board", false).commit()
        tapItem(id, notes.getViewAt(0))
        // With the preference off, the tap opens only the list, without an id.
        assertEquals(-1, openedBoardId())

        widget.findViewById<Button>(R.id.prevBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Home", title(id))
        // Deleting the widget removes its stored index.
        host.getAppWidgetProviderFor(id).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertFalse(widgetPrefs.contains("widget_board_index$id"))
    }

    @Test
    fun boardStackWidget() {
        val id = host.createWidget(PostitWidgetBoardStackProvider::class.java, R.layout.widget_list_item)
        // A 200 by 300 dp size makes each board snapshot that many dp in pixels, scaled by the
        // display density.
        manager.updateAppWidgetOptions(id, sized(200, 300))
        val factory = factory(id)
        // The factory has one item per board.
        assertEquals(3, factory.count)
        val item = factory.getViewAt(1)
        assertEquals("Work", item.apply(app, null).findViewById<TextView>(R.id.text1).text.toString())
        val density = app.resources.displayMetrics.density
        val snapshot = bitmap(item)
        assertEquals((200 * density).toInt(), snapshot.width)
        assertEquals((300 * density).toInt(), snapshot.height)
        // The shadow bitmap's description names bg_board while widgetBgUsed is on; turning the
        // preference off removes it.
        assertTrue(shadowOf(snapshot).description.contains("bg_board"))

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("widgetBgUsed", false).commit()
        assertFalse(shadowOf(bitmap(factory.getViewAt(1))).description.contains("bg_board"))

        // A home screen replaces the views on a full update: the next button keeps the list's taps.
        host.setAlwaysRecreateViewsDuringUpdate(true)
        host.getViewFor(id).findViewById<Button>(R.id.nextBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The item made before the update still opens Work, so the recreated stack keeps its click
        // handling.
        tapItem(id, item)
        assertEquals(boards[1].id, openedBoardId())
    }

    @Test
    fun updatesRefreshEveryWidgetOfTheProvider() {
        val note1 = host.createWidget(PostitWidgetNoteStackProvider::class.java, R.layout.widget_list_item)
        val note2 = host.createWidget(PostitWidgetNoteStackProvider::class.java, R.layout.widget_list_item)
        val board = host.createWidget(PostitWidgetBoardStackProvider::class.java, R.layout.widget_list_item)
        Host.changed.clear()
        // UPDATE_ACTION reaches both providers, and each widget of both gets a notice.
        app.sendBroadcast(Intent(UPDATE_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(note1, note2, board), Host.changed.toSet())

        Host.changed.clear()
        // A system update naming one id refreshes every widget of that provider, but not the board
        // widget.
        host.getAppWidgetProviderFor(note1).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(note1)))
        assertEquals(setOf(note1, note2), Host.changed.toSet())

        // Resizing: the home screen stores the new size and tells the provider, which re-renders that widget only.
        Host.changed.clear()
        val factory = factory(board)
        // The new options re-render only this widget, and the factory built before the resize
        // already gives snapshots 120 dp wide.
        manager.updateAppWidgetOptions(board, sized(120, 90))
        assertEquals(listOf(board), Host.changed)
        val density = app.resources.displayMetrics.density
        assertEquals((120 * density).toInt(), bitmap(factory.getViewAt(0)).width)
    }

    @Test
    fun widgetPreferences() {
        val activity = Robolectric.buildActivity(EditPreferences::class.java).setup().get()
        val alpha = activity.findPreference("widgetBgAlpha") as SeekBarPreference
        assertTrue(activity.findPreference("widget_open_board") is SwitchPreference)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)

        // One step down on the slider, as a key press on the preference row.
        val row = alpha.getView(null, activity.listView)
        // One step left on the slider row saves 95.
        alpha.onKey(row, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(95, prefs.getInt("widgetBgAlpha", 100))
    }

    @Test
    fun boardIndexRules() {
        addNote(boards[2], "Ideas note")
        val id = host.createWidget(PostitWidgetNoteStackProvider::class.java, R.layout.widget_list_item)
        val provider = host.getAppWidgetProviderFor(id) as PostitWidgetNoteStackProvider

        // Wraps both ways: back from the first board to the last, on from the last to the first.
        assertTrue(provider.cycleBoard(app, id, false))
        assertEquals(2, index(id))
        assertEquals("Ideas", title(id))
        assertTrue(provider.cycleBoard(app, id, true))
        assertEquals(0, index(id))
        assertEquals("Home", title(id))

        // A stored index past the end: the list wraps it, the title stays, the next step starts over.
        widgetPrefs.edit().putInt("widget_board_index$id", 5).commit()
        // Index 5 with three boards: the factory shows the one note on Ideas, since 5 mod 3 = 2,
        // while the title still reads Home.
        assertEquals(1, factory(id).count)
        provider.updateWidget(app, id)
        assertEquals("Home", title(id))
        assertTrue(provider.cycleBoard(app, id, true))
        assertEquals(0, index(id))
        widgetPrefs.edit().putInt("widget_board_index$id", -1).commit()
        // At -1 the factory shows no notes, so a negative index does not wrap around to Ideas.
        assertEquals(0, factory(id).count)

        // A single board: nothing moves and nothing is saved.
        widgetPrefs.edit().clear().commit()
        // Removes boards from the shared list until only Home is left.
        while (boards.size > 1) boards.removeAt(1)
        assertFalse(provider.cycleBoard(app, id, true))
        assertFalse(provider.cycleBoard(app, id, false))
        assertFalse(widgetPrefs.contains("widget_board_index$id"))
    }
}
