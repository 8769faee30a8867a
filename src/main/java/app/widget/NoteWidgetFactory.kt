/*
 * Supplies one widget row per note of a single board, chosen separately for each widget.
 * onDataSetChanged reads a saved board index keyed by this widget's id and wraps it by the board
 * count. It then caches that board in currentBoard and loads its notes. getCount and getViewAt
 * then read only the cached board, under the lock on Boards. Each note image gets a fill-in intent
 * with its board id for the collection's click template.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.google.gson.Gson
import com.quanevex.postit.R
import com.quanevex.postit.board.Board
import com.quanevex.postit.boards.Boards
import com.quanevex.postit.widget.PostitWidgetNoteService

class NoteWidgetFactory(
    service: PostitWidgetNoteService,
    private val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {
    private val boards: Boards = run {
        val gson = service.getKoin().get<Gson>()
        Boards.getInstance(context, gson)
    }

    private val widgetId: Int = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    private val layoutId: Int = intent.getIntExtra("layout", R.layout.widget_note_item)

    /**
     * Null when there are no boards or the index is out of range. It is set only in
     * onDataSetChanged.
     */
    private var currentBoard: Board? = null

    override fun onCreate() {
    }

    override fun onDataSetChanged() {
        val prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        val currentIndex = prefs.getInt("widget_board_index" + widgetId, 0)

        synchronized(boards) {
            // Checking for an empty list first also keeps the modulo below from dividing by zero.
            if (boards.isEmpty()) {
                currentBoard = null
            } else {
                // Example: index 5 with 3 boards wraps to 2. A stored -1 stays -1 in Kotlin, and
                // the range check turns it into null.
                val safeIndex = currentIndex % boards.size
                currentBoard = if (safeIndex in 0 until boards.size) boards[safeIndex] else null
                currentBoard?.readNotes(context)
            }
        }
    }

    override fun onDestroy() {
    }

    override fun getCount(): Int {
        val notes = currentBoard?.notes
        // With no cached board or notes the widget shows zero rows.
        return if (currentBoard == null || notes == null) 0 else notes.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        val rv = RemoteViews(context.packageName, layoutId)

        val noteView = synchronized(boards) {
            val notes = currentBoard?.notes
            if (currentBoard == null || notes == null) null else notes[position]
        }
        // Without a board, returns the bare item layout with no image or click intent.
        if (noteView == null)
            return rv

        val img = noteView.getBitmap(context, true)
        rv.setImageViewBitmap(R.id.image, img)

        // append data to the intent for onClick event
        val fillInIntent = Intent()
        val extras = Bundle()
        // Uses the note's own board id, which the click handler reads as widget_board_id.
        extras.putInt("widget_board_id", noteView.note.boardId)
        fillInIntent.putExtras(extras)
        rv.setOnClickFillInIntent(R.id.image, fillInIntent)

        return rv
    }

    override fun getLoadingView(): RemoteViews? {
        return RemoteViews(context.packageName, R.layout.widget_loading)
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        // Positions double as ids and hasStableIds is false, so ids follow note order.
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }
}
