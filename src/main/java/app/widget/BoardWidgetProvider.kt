package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.RemoteViews
import app.size.WidgetSizes
import com.quanevex.postit.R
import com.quanevex.postit.boards.BoardsActivity
import com.quanevex.postit.widget.PostitWidgetBoardService

const val UPDATE_ACTION = "com.quanevex.postit.UPDATE_BOARD"
const val PREV_ACTION = "com.quanevex.postit.PREV_ACTION"
const val NEXT_ACTION = "com.quanevex.postit.NEXT_ACTION"
const val OPEN_ACTION = "com.quanevex.postit.OPEN_ACTION"

/**
 * Base for the board widgets; subclasses choose layouts, the provider class that receives
 * broadcasts, and may override handleAction and createServiceIntent.
 */
abstract class BoardWidgetProvider(
    protected val itemLayout: Int,
    protected val widgetLayout: Int,
    private val targetClass: Class<*>,
) : AppWidgetProvider() {

    final override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        // Both the custom refresh broadcast and the system update refresh every widget of
        // targetClass, not just the ids carried by the intent.
        if (action == UPDATE_ACTION || action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            // Refresh Widget content
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val cn = ComponentName(context, targetClass)
            val widgetIds = appWidgetManager.getAppWidgetIds(cn)
            notifyDataChanged(context, widgetIds)

        } else {
            // Process commands
            handleAction(context, intent)
        }

        // Still delegated so the system update reaches onUpdate and the other lifecycle callbacks
        // run.
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Update each of the widgets with the remote adapter
        for (appWidgetId in appWidgetIds) {
            // Set up the intent that starts the widget service, which will
            // provide the views for this collection.
            val rv = RemoteViews(context.packageName, widgetLayout)
            val intent = createServiceIntent(context, appWidgetId)
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            rv.setRemoteAdapter(R.id.stackView, intent)

            // The empty view is displayed when the collection has no items. It
            // should be in the same layout used to instantiate the RemoteViews
            // object above.
            rv.setEmptyView(R.id.stackView, R.id.empty)

            // Setup Prev/Next actions
            val prevIntent = Intent(context, targetClass)
            prevIntent.action = PREV_ACTION
            prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // FLAG_IMMUTABLE exists only from API 23.
            val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            // Request code is the widget id so each widget gets its own PendingIntent; prev and
            // next share it but stay distinct because their actions differ.
            val prevPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, prevIntent, flags)
            rv.setOnClickPendingIntent(R.id.prevBtn, prevPendingIntent)

            val nextIntent =  Intent(context, targetClass)
            nextIntent.action = NEXT_ACTION
            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            val nextPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, nextIntent, flags)
            rv.setOnClickPendingIntent(R.id.nextBtn, nextPendingIntent)

            // Here we setup the a pending intent template. Individuals items of a collection
            // cannot setup their own pending intents, instead, the collection as a whole can
            // setup a pending intent template, and the individual items can set a fillInIntent
            // to create unique before on an item to item basis.
            val intentTemplate =  Intent(context, targetClass)
            intentTemplate.action = OPEN_ACTION
            intentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
            // keeping the stored appWidgetId current. The template must stay mutable (explicitly
            // from API 31), or the items' fill-in extras (widget_board_id) are dropped.
            val flagsTemplate = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            val template = PendingIntent.getBroadcast(context, appWidgetId, intentTemplate, flagsTemplate)
            rv.setPendingIntentTemplate(R.id.stackView, template)

            appWidgetManager.updateAppWidget(appWidgetId, rv)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    final override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)

        if (context != null) {
            val widgetSizes = WidgetSizes(context.applicationContext)
            widgetSizes.getSize(appWidgetId)
            // Refreshes only this widget so its factory re-renders at the new size.
            notifyDataChanged(context, intArrayOf(appWidgetId))
        }
    }

    open fun handleAction(context: Context, intent: Intent) {
        val appWidgetManager = AppWidgetManager.getInstance(context)

        // INVALID_APPWIDGET_ID when the broadcast carries no widget id.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        when (intent.action) {
            PREV_ACTION -> {
                val rv = RemoteViews(context.packageName, widgetLayout)
                rv.showPrevious(R.id.stackView)
                // A partial update keeps the remote adapter and click intents set in onUpdate.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv)
            }
            NEXT_ACTION -> {
                val rv = RemoteViews(context.packageName, widgetLayout)
                rv.showNext(R.id.stackView)
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv)
            }
            OPEN_ACTION -> {
                // 0 when no board id was filled in by the clicked item.
                val boardId = intent.getIntExtra("widget_board_id", 0)
                openBoard(context, boardId)
            }
        }
    }

    /**
     * Extras are ignored when intents are compared, so the per-widget URI in the data field keeps
     * each widget bound to its own factory instead of sharing one.
     */
    open fun createServiceIntent(context: Context, appWidgetId: Int): Intent {
        val intent = Intent(context, PostitWidgetBoardService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.putExtra("layout", itemLayout)
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        return intent
    }

    companion object {
        fun notifyDataChanged(context: Context, widgetIds: IntArray) {
            val manager = AppWidgetManager.getInstance(context)
            manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.stackView)
        }

        fun openBoard(context: Context, boardId: Int) {
            val intent =  Intent(context.applicationContext, BoardsActivity::class.java)
            // NEW_TASK is required when starting an activity from a non-activity context;
            // CLEAR_TASK discards any existing task so the activity starts fresh.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to opening the chosen board; when disabled, no id is passed and the
            // activity opens without one.
            val isOpenBoard = prefs.getBoolean("widget_open_board", true)

            if (isOpenBoard)
                intent.putExtra("id", boardId)

            context.startActivity(intent)
        }
    }
}
