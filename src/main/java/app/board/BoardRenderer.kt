package app.board

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import app.di.setup.Bounds
import app.di.setup.DisplayHelper
import com.quanevex.postit.R
import com.quanevex.postit.board.Board
import app.snapshot.SnapshotSaver
import java.io.File
import kotlin.math.min

/**
 * This class contains methods for drawing a single
 * snapshot and/or for saving it.
 */
object BoardRenderer {

	/**
	 * Generates a snapshot of Board using provided background image. After that
	 * creates a new bitmap with a specified size and scale
	 *
	 * @param width New width
	 * @param height New height
	 * @param background Background image
	 * @param alpha Background alpha
	 * @param downScale Downscale coefficient
	 * @param noteSizeScale Note scale
	 * @return Rendered, scaled and downscaled bitmap
	 */
	fun createBoardSnapshot(
		context: Context, board: Board?, width: Int, height: Int,
		background: Bitmap?, alpha: Int, downScale: Float, noteSizeScale: Float
	): Bitmap? {
		// Without a background image nothing is rendered.
		if (background == null) return null
		var finalBitmap: Bitmap? = null

		try {
			val screenRender = drawBoard(
				context, width, height, board, background,
				(DisplayHelper(context).computeDialogWidth(false) * noteSizeScale).toInt(), alpha
			)
			finalBitmap = screenRender

			// Scale the resulting image
			if (downScale != 1f) {
				// Sizes are truncated. For example, width 864 with downScale 0.5 gives 432.
				val dstWidth: Int = (width * downScale).toInt()
				val dstHeight: Int = (height * downScale).toInt()
				finalBitmap = Bitmap.createScaledBitmap(screenRender, dstWidth, dstHeight, true)
			}
		} catch (e: Exception) {
			// Failures are only logged. A failed draw returns null, and a failed scale returns the
			// unscaled render.
			e.printStackTrace()
		}
		return finalBitmap
	}

	/**
	 * Draws all notes and background image on new bitmap
	 *
	 * @param width Width
	 * @param height Height
	 * @param board Board instance
	 * @param background Background image
	 * @param noteSize Note size
	 * @return Rendered image
	 */
	fun drawBoard(
		context: Context, width: Int, height: Int, board: Board?, background: Bitmap,
		noteSize: Int, alpha: Int
	): Bitmap {
		val outputImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		val notePaint = Paint().apply {
			isAntiAlias = true
			flags = Paint.FILTER_BITMAP_FLAG
		}
		val canvas: Canvas = Canvas(outputImage)

		// With alpha 0 the background and decor are skipped, and those pixels stay transparent.
		if (alpha > 0) {
			val bgPaint = Paint().apply { setAlpha(alpha) }
			val artworkWidth = background.width
			val artworkHeight = background.height
			// Compares aspect ratios by cross-multiplying integers. For example, a 1000x1000
			// target with 2000x1000 art gives 2,000,000 against 1,000,000. The crop is then
			// 1000x1000 starting at x 500.
			val screenAspectRatio = height * artworkWidth
			val artworkAspectRatio = width * artworkHeight
			val finalWidth: Int
			val finalHeight: Int

			// Crop the image to the target aspect ratio, centered
			if (screenAspectRatio > artworkAspectRatio) {
				finalWidth = artworkAspectRatio / height
				finalHeight = artworkHeight
			} else {
				finalHeight = screenAspectRatio / width
				finalWidth = artworkWidth
			}
			val leftPos = (background.width - finalWidth) / 2
			val topPos = (background.height - finalHeight) / 2
			val srcRect = Rect(leftPos, topPos, finalWidth + leftPos, finalHeight + topPos)

			canvas.drawBitmap(
				background, srcRect, Rect(0, 0, width, height), bgPaint
			)
			// The decor is drawn only with a background, at the same alpha.
			val foregroundDecor = context.resources.getDrawable(R.drawable.theme_0)
			foregroundDecor.alpha = alpha
			foregroundDecor.setBounds(0, 0, width, height)
			foregroundDecor.draw(canvas)
		}

		// Logo underlay
		val noteLogo = BitmapFactory.decodeResource(context.resources, R.drawable.logo_note_b)

		// Margin around the notes, shrinking as the image approaches screen width
		val screenWidth = DisplayHelper(context).metrics.widthPixels
		// The margin is 0 at full screen width. For example, at half the width with noteSize 200,
		// jointOffset is 200*0.5/10 = 10.
		val downScale = 1 - width.toFloat() / screenWidth
		val jointOffset = noteSize.toFloat() * downScale / 10
		val finalWidth = width.toFloat() - 2 * jointOffset
		val finalHeight = height.toFloat() - 2 * jointOffset

		board?.notes?.apply {
			for (note in this) {
				// Positions are computed inside the reduced area, then shifted by jointOffset.
				val offset = note.note.pos(Bounds(finalWidth.toInt(), finalHeight.toInt()))

				// Position
				val left = offset.x
				val top = offset.y

				// Rendered note
				val noteBitmap = note.getBitmap(context, false)
				val noteAngle = note.note.getAngle()

				// Rotation
				val noteMatrix = Matrix()
				noteMatrix.setRotate(noteAngle)
				noteMatrix.postTranslate(
					left + jointOffset - 0.5f * noteSize,
					top + jointOffset - 0.5f * noteSize
				)

				// Size
				val noteScale = Matrix()
				noteScale.setScale(noteSize.toFloat() / noteBitmap.width, noteSize.toFloat() / noteBitmap.height)
				// preConcat applies the scale first, then the rotation, then the translation.
				// Subtracting half of noteSize centres the note on its position.
				noteMatrix.preConcat(noteScale)

				val logoMatrix = Matrix()
				logoMatrix.setRotate(noteAngle)
				logoMatrix.postTranslate(
					left + jointOffset - 0.5f * noteSize,
					top + jointOffset - 0.5f * noteSize
				)

				val logoScale = Matrix()
				logoScale.setScale(noteSize.toFloat() / noteLogo.width, noteSize.toFloat() / noteLogo.height)
				logoMatrix.preConcat(logoScale)

				// Draw logo first
				canvas.drawBitmap(noteLogo, logoMatrix, notePaint)
				canvas.drawBitmap(noteBitmap, noteMatrix, notePaint)
			}
		}
		return outputImage
	}

	// Uri to snapshot file
	fun getSnapUri(context: Context, boardId: Int): Uri {
		// Uri.parse on an absolute path gives a Uri with no scheme. There is one file per board
		// id.
		return Uri.parse(
			File(
				"${context.filesDir.absolutePath}/snaps/",
				".note_snap_Grid-$boardId.png"
			).absolutePath
		)
	}

	/**
	 * Generates snapshot and saves it asynchronously
	 *
	 * @param background Background image
	 * @param board Board
	 * @return Rendered image
	 */
	fun saveSnapshot(
		context: Context, background: Bitmap?, board: Board?
	): Bitmap? {
		if (background == null || board == null) return null
		val file = File(context.filesDir, "snaps/")
		file.mkdirs()

		// Compute new size according to screen resolution
		val displayHelper = DisplayHelper(context)
		val displayMetrics = displayHelper.metrics
		val screenMin = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
		// A square at 80% of the shorter side, then halved. For example, 1080 gives 864, then 432.
		val newWidthHeight = (0.8f * screenMin.toFloat()).toInt()

		// Generate resized bitmap
		val renderedBitmap = createBoardSnapshot(
			context, board, newWidthHeight, newWidthHeight,
			background, 0xFF, 0.5f, 1.0f
		)

		// Async saving routine
		Thread(SnapshotSaver(context, renderedBitmap, board)).apply {
			// Returns before the file is written, and the saver may receive a null bitmap.
			priority = Thread.MIN_PRIORITY
			start()
		}
		return renderedBitmap
	}
}
