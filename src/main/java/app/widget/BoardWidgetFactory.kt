/*
 * Supplies one widget page per board, each showing a rendered bitmap snapshot of that board with
 * its name. The board list comes from the Boards singleton, built with a Gson taken from the
 * service's Koin container. getViewAt holds the lock on that list while it loads a board's notes
 * and renders it. The stored size of this widget, compared with the screen's smaller side, sets
 * the drawing scale, and shared preferences set the background opacity. Each page's image gets a
 * fill-in intent carrying the board id, which is merged with the collection's pending intent
 * template.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.board.BoardRenderer
import app.size.WidgetSizes
import com.google.gson.Gson
import com.quanevex.postit.R
import com.quanevex.postit.boards.Boards
import com.quanevex.postit.widget.PostitWidgetBoardService
import kotlin.math.min

class BoardWidgetFactory(
    private val service: PostitWidgetBoardService,
    private val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {
    private val boards: Boards = run {
        val gson = service.getKoin().get<Gson>()
        Boards.getInstance(context, gson)
    }

    /**
     * Falls back to INVALID_APPWIDGET_ID when the extra is absent; used to look up this widget's
     * stored size.
     */
    private val widgetId: Int = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    /**
     * Lets the launching intent pick the item layout, defaulting to widget_board_item.
     */
    private val layoutId: Int = intent.getIntExtra("layout", R.layout.widget_board_item)

    override fun onCreate() {
    }

    /**
     * Nothing is cached here; getCount and getViewAt read the board list directly each time.
     */
    override fun onDataSetChanged() {
    }

    override fun onDestroy() {
    }

    override fun getCount(): Int {
        return boards.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        // Locks the same Boards instance that NoteWidgetFactory locks, so reading and rendering a
        // board does not interleave with its readers.
        synchronized(boards) {
            val board = boards[position]
            board.readNotes(context)

            val displayMetrics = DisplayMetrics()
            with(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) {
                defaultDisplay.getMetrics(displayMetrics)
            }
            val minScreen = min(displayMetrics.widthPixels, displayMetrics.heightPixels)

            val widgetSizes = WidgetSizes(service.applicationContext)
            val (width, height) = widgetSizes.getSize(widgetId)
            // Example: a 540 px smaller widget side on a 1080 px smaller screen side gives resize
            // = 0.5 + 0.5 × 0.5 = 0.75, and a widget as large as the screen gets 1.0.
            val minWidget = min(width, height)
            // Scale between half and full size, relative to the smaller screen side
            val resize = 0.5f + 0.5f * (minWidget.toFloat() / minScreen)

            val backgroundBitmap = board.getBackgroundBitmap(context)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Maps the stored 0–100 percentage to 0–255 with integer division, so 50 gives 127 and
            // the default 100 gives 255. When the background is turned off, the alpha is 0.
            val backgroundAlpha =
                if (prefs.getBoolean("widgetBgUsed", true))
                    prefs.getInt("widgetBgAlpha", 100) * 255 / 100
                else 0
            val boardBitmap = BoardRenderer.createBoardSnapshot(context, board, width, height,
                backgroundBitmap, backgroundAlpha, 1f, resize)

            val rv = RemoteViews(context.packageName, layoutId)
            rv.setImageViewBitmap(R.id.image, boardBitmap)
            rv.setTextViewText(R.id.text1, board.name)

            // append data to the intent for onClick event
            val fillInIntent = Intent()
            // The click handler reads this board id back under the widget_board_id key.
            fillInIntent.putExtra("widget_board_id", board.id)
            rv.setOnClickFillInIntent(R.id.image, fillInIntent)

            return rv
        }
    }

    override fun getLoadingView(): RemoteViews? {
        return RemoteViews(context.packageName, R.layout.widget_loading)
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(position: Int): Long {
        // Positions double as ids and hasStableIds is false, so ids follow list order, not board
        // identity.
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }
}
