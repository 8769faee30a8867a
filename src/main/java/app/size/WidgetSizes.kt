package app.size

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.res.Configuration

/**
 * The size of a home-screen widget in pixels, from the options its host reports (in dp): the
 * narrow width and tall height in portrait, the wide width and short height in landscape. A host
 * that reports none leaves the provider's minimum size.
 */
class WidgetSizes(val context: Context) {
	fun getSize(widgetId: Int): Pair<Int, Int> {
		val manager = AppWidgetManager.getInstance(context)
		val options = manager.getAppWidgetOptions(widgetId)
		val portrait = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
		val widthDp = options.getInt(
			if (portrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
		val heightDp = options.getInt(
			if (portrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
		val info = manager.getAppWidgetInfo(widgetId)
		if ((widthDp <= 0 || heightDp <= 0) && info != null) {
			return Pair(info.minWidth, info.minHeight)
		}
		val density = context.resources.displayMetrics.density
		return Pair((widthDp * density).toInt(), (heightDp * density).toInt())
	}
}
