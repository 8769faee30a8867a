/*
 * Measures the default display once and derives dialog widths from its shorter side.
 */
package app.di.setup

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlin.math.min

/**
 * Display Helper
 */
class DisplayHelper(context: Context) {
    val metrics = DisplayMetrics()
    val minSide: Int
    val dialogMaxWidth: Int

    companion object {
      var instance: DisplayHelper? = null

      /**
       * The first context passed is the one cached for every later call.
       */
      fun getInstance(context: Context): DisplayHelper = instance ?: DisplayHelper(context).also { instance = it }
    }

    init {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        wm.defaultDisplay.getMetrics(metrics)

        minSide = min(metrics.widthPixels, metrics.heightPixels)
        // 600 density-independent pixels converted to pixels, e.g. 1200 at density 2.0.
        dialogMaxWidth = (600 * metrics.density).toInt()
    }

    /**
     * Compute Dialog Width
     */
    fun computeDialogWidth(forEditing: Boolean): Int {
        val width = if (forEditing) {
            // E.g. minSide 1080 at density 2.0: min(1200, 1026 - 25) gives 1001.
            min(dialogMaxWidth.toDouble(), minSide * 0.95 - 25)
        } else {
            // E.g. minSide 1080: min(450, 324) gives 324.
            min(450.0, minSide * 0.3)
        }

        return width.toInt()
    }
}
