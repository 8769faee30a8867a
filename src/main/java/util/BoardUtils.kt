/*
 * Shared helpers for the board screens: caching thumbnails for the boards list, the about dialog,
 * bitmap rotation, and sharing a drawn note as a PNG. shareNote names the file from the board and
 * note ids and passes the note's rendered bitmap to shareBitmap. shareBitmap writes it to the
 * cache directory and hands it to other apps through a FileProvider content URI and a chooser.
 * JvmStatic lets Java callers reach each helper without the object instance.
 */
package util

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.quanevex.postit.R
import com.quanevex.postit.board.Board
import com.quanevex.postit.note.NoteView
import ui.BoardAdapter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale

object BoardUtils {
    /**
     * Must equal the authority of a FileProvider declared for the app. getUriForFile throws
     * IllegalArgumentException when the cache file lies outside that provider's configured paths.
     */
    private const val AUTHORITY = "com.quanevex.postit.fileprovider"

    /**
     * Hands a freshly rendered thumbnail to the boards list (shown once by BoardAdapter); null
     * drops the cached one.
     */
    @JvmStatic
    fun setBoardBitmap(board: Board, bitmap: Bitmap?) {
        if (bitmap == null) BoardAdapter.bitmapCache.remove(board.id)
        else BoardAdapter.bitmapCache[board.id] = bitmap
    }

    @JvmStatic
    fun showAbout(activity: Activity) {
        var version: String? = ""
        try {
            // versionName may be null, and a NameNotFoundException leaves the empty string, so the
            // message falls back to the app name alone.
            version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }
        AlertDialog.Builder(activity).setTitle(R.string.menu_about)
            .setMessage("${activity.getString(R.string.app_name)} ${version ?: ""}")
            .setPositiveButton(android.R.string.ok, null).show()
    }

    @JvmStatic
    fun readBytes(stream: InputStream): ByteArray = stream.readBytes()

    @JvmStatic
    fun logError(tag: String, message: String, e: Throwable) {
        Log.e(tag, message, e)
    }

    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        // Rotates about the origin with filtering. createBitmap returns a new bitmap sized to the
        // rotated bounds, so 90 or 270 degrees swap width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Shares the note as it is drawn, photo and text included. */
    @JvmStatic
    fun shareNote(activity: Activity, board: Board, note: NoteView) {
        // Two-digit zero-padded ids: board 3 and note 12 give "note03_12.png". Locale.US keeps the
        // digits ASCII.
        val fileName = String.format(Locale.US, "note%02d_%02d.png", board.id, note.note.id)
        shareBitmap(activity, note.getBitmap(activity, true), fileName, "Share note")
    }

    /**
     * Writes the bitmap as a PNG into the cache directory and offers it to other apps through the
     * FileProvider and a chooser.
     */
    @JvmStatic
    fun shareBitmap(activity: Activity, bitmap: Bitmap?, fileName: String, title: String) {
        if (bitmap == null) return
        val file = File(activity.cacheDir, fileName)
        try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) {
            logError("BoardUtils", "Unable to write $fileName", e)
            return
        }
        val uri = FileProvider.getUriForFile(activity, AUTHORITY, file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/png"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the chosen app read the content URI without holding file permissions of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, title))
    }
}
