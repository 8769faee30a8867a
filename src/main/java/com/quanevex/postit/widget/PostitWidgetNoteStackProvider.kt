/*
 * Runs a home-screen widget that shows one board at a time, keeping each widget's board position
 * in the widget_prefs preferences under widget_board_index followed by the widget id. Next and
 * previous actions step that position around the Boards repository, save it, redraw the board name
 * and then notify the widget's data; the open action hands a board id to openBoard. Updates redraw
 * every listed widget, and deletion drops the saved positions of removed widgets.
 */
package com.quanevex.postit.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.RemoteViews
import com.quanevex.postit.R
import com.quanevex.postit.board.Board
import com.quanevex.postit.boards.Boards
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import app.widget.BoardWidgetProvider
import app.widget.NEXT_ACTION
import app.widget.OPEN_ACTION
import app.widget.PREV_ACTION

class PostitWidgetNoteStackProvider : BoardWidgetProvider(R.layout.widget_layout, R.layout.widget_list_item, PostitWidgetNoteStackProvider::class.java), KoinComponent {

    override fun createServiceIntent(context: Context, widgetId: Int): Intent = Intent(context, PostitWidgetNoteService::class.java).apply {
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        putExtra("layout", itemLayout)
        // Writing the intent into its own data makes intents for different widget ids compare
        // unequal, since intent equality ignores extras.
        data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        appWidgetIds.forEach {
            updateWidget(context, it)
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)

        if (context != null) {
            // All removals go through one editor and are saved together by apply.
            context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).edit().apply {
                appWidgetIds?.forEach {
                    remove("widget_board_index$it")
                }
            }.apply()
        }
    }

    override fun handleAction(context: Context, intent: Intent) {
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        when (intent.action) {
            NEXT_ACTION -> {
                if (cycleBoard(context, widgetId, true)) {
                    notifyDataChanged(context, intArrayOf(widgetId))
                }
            }
            PREV_ACTION -> {
                if (cycleBoard(context, widgetId, false)) {
                    notifyDataChanged(context, intArrayOf(widgetId))
                }
            }
            OPEN_ACTION -> {
                val boardId = intent.getIntExtra("widget_board_id", 0)
                openBoard(context, boardId)
            }
        }
    }

    fun cycleBoard(context: Context, widgetId: Int, next: Boolean): Boolean {
        val repository = Boards.getInstance(context, get())

        // An empty repository leaves nothing to show and would make the modulo below divide by
        // zero.
        if (repository.size == 0) {
            return false
        }

        val prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        val oldIndex = prefs.getInt("widget_board_index" + widgetId, 0)
        // Stepping back adds size - 1 instead of subtracting 1, keeping the sum non-negative: with
        // 3 boards and index 0, next gives 1 and previous gives 2.
        val inc = if (next) 1 else (repository.size - 1)
        val newIndex = (oldIndex + inc) % repository.size

        // With a single board both directions land on the same index, so nothing is saved or
        // redrawn.
        if (newIndex == oldIndex) {
            return false
        }

        prefs.edit().putInt("widget_board_index" + widgetId, newIndex).apply()
        updateWidget(context, widgetId)

        return true
    }

    fun updateWidget(context: Context, widgetId: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val repository = Boards.getInstance(context, get())

        val prefs: SharedPreferences = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        val boardIndex = prefs.getInt("widget_board_index" + widgetId, 0)

        // A saved index can point past the end when boards were removed; the widget is then left
        // as it was.
        val board: Board? = if (boardIndex >= 0 && boardIndex < repository.size) {
            repository.get(boardIndex)
        } else {
            null
        }

        if (board != null) {
            val views = RemoteViews(context.packageName, widgetLayout)
            views.setTextViewText(R.id.board_name, board.name)
            // The partial update sets only the board name and keeps the rest of the widget's
            // views.
            appWidgetManager.partiallyUpdateAppWidget(widgetId, views)
        }
    }
}
