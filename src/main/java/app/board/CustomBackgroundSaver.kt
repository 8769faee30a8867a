/*
 * Imports a picked image as a board's custom background on a worker thread. The image is decoded
 * in two passes: bounds first, then a subsampled decode. It is then scaled down to fit the
 * screen's longer side and written as a JPEG to the board's custom background file. On success
 * backgroundId is set. In every case the outcome is posted to the main looper, which notifies the
 * listener and dismisses the progress dialog.
 */
package app.board

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import com.quanevex.postit.AdActivity
import com.quanevex.postit.board.Board
import app.di.setup.DisplayHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

class CustomBackgroundSaver : Runnable {
	val data: Intent
	val activity: AdActivity
	val board: Board
	val listener: BackgroundImportCallback
	val progressDialog: ProgressDialog

	constructor(activity: AdActivity, board: Board, data: Intent,
		listener: BackgroundImportCallback, progressDialog: ProgressDialog) {
		this.activity = activity
		this.board = board

		this.data = data
		this.listener = listener
		this.progressDialog = progressDialog
	}

	override fun run() {
		val mainLooper = activity.mainLooper
		// The result is posted to the main thread so that the listener and the dialog are touched
		// on the UI thread.
		val handler = Handler(mainLooper)
		var success = false

		// Each return@run leaves only this block, so the completion post below still runs with
		// success still false.
		run {
			val result = data.data
			if (result != Uri.EMPTY) {
				try {
					val selected = Uri.parse(result.toString())
					val screenMetrics = DisplayHelper(activity).metrics
					val dimension = max(screenMetrics.widthPixels, screenMetrics.heightPixels)
					val contentRes = activity.contentResolver
					val iStream = contentRes.openInputStream(selected)
					val options = BitmapFactory.Options()

					// Get metadata only
					options.inJustDecodeBounds = true
					// The bounds pass fills outWidth and outHeight without allocating pixels. It
					// also consumes this stream, which is why a second stream is opened below.
					iStream.use { BitmapFactory.decodeStream(it, null, options) }

					// Reducing resolution according to our screen size
					options.inSampleSize =
						min(options.outWidth / dimension, options.outHeight / dimension)

					// Bitmap scaling disabled
					options.inScaled = false
					options.inJustDecodeBounds = false

					val iStream2 = contentRes.openInputStream(selected)
					// A file that is no image saves nothing and leaves the background as it was.
					var bitmap: Bitmap? = iStream2.use { BitmapFactory.decodeStream(it, null, options) } ?: return@run
					if (bitmap != null) {
						val width = bitmap.width
						val height = bitmap.height
						val heightRatio = height.toFloat() / dimension
						val widthRatio = width.toFloat() / dimension

						// The screen's longer side over the picture's larger side, capped at 1
						val scale = min(1.0f / max(heightRatio, widthRatio), 1.0f)

						// Scale
						if (scale < 1) {
							bitmap = Bitmap.createScaledBitmap(
								bitmap, (width * scale).toInt(), (height * scale).toInt(), false
							)
						}
					}

					if (bitmap != null) {
						val file = File(activity.filesDir, "snaps/")
						file.mkdirs()

						// Save
						val bg = board.getCustomBgFile(activity)
						val outStream = FileOutputStream(bg)
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
						outStream.flush()
						outStream.close()
					}
				} catch (ex: IOException) {
					// On a read or write failure the board keeps its previous background.
					return@run
				}

				// BG_CUSTOM marks the custom background, matching the spinner's last entry.
				board.backgroundId = Board.BG_CUSTOM
				success = true
			}
		}

		handler.post(CompletionNotifier(listener, success, progressDialog))
	}
}
