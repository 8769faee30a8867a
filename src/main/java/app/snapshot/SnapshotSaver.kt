package app.snapshot

import android.content.Context
import android.graphics.Bitmap
import app.board.BoardRenderer
import com.quanevex.postit.board.Board
import org.greenrobot.eventbus.EventBus
import util.BoardUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes a board's rendered snapshot as the PNG at BoardRenderer.getSnapUri, then tells the
 * listeners (the boards list) that the board changed. Without a bitmap nothing is written.
 */
class SnapshotSaver(val context: Context, val bitmap: Bitmap?, val board: Board) : Runnable {
	override fun run() {
		val bitmap = bitmap ?: return
		val file = File(BoardRenderer.getSnapUri(context, board.id).toString())
		try {
			FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
		} catch (e: IOException) {
			BoardUtils.logError("SnapshotSaver", "Unable to save ${file.name}", e)
			return
		}
		EventBus.getDefault().post(Board.ChangedEvent(board.id))
	}
}
