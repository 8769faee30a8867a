package util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException

/**
 * Loads and saves bitmaps in the app's private files directory.
 */
object BitmapLoader {
    /**
     * Decodes the named file and scales it to the given width; null when the file is absent or
     * cannot be decoded.
     */
    fun load(context: Context, fileName: String, width: Int, mutable: Boolean): Bitmap? {
        val file = context.getFileStreamPath(fileName)
        if (!file.exists()) return null
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        return scale(bitmap, width, mutable)
    }

    /**
     * Writes the bitmap under the name, as PNG for a ".png" name and JPEG otherwise.
     */
    fun save(context: Context, fileName: String, bitmap: Bitmap) {
        try {
            context.openFileOutput(fileName, Context.MODE_PRIVATE).use { out ->
                bitmap.compress(
                    if (fileName.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    100, out
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Scales to the width keeping the aspect ratio, halving first when the width is under half
     * the bitmap's; a mutable result is asked for with mutable.
     */
    fun scale(bitmap: Bitmap, width: Int, mutable: Boolean): Bitmap {
        var bmp = bitmap
        if (width < bmp.width / 2) {
            bmp = Bitmap.createScaledBitmap(bmp, bmp.width / 2, bmp.height / 2, true)
        }
        if (width != bmp.width) {
            bmp = Bitmap.createScaledBitmap(bmp, width, bmp.height * width / bmp.width, true)
        }
        return if (mutable && !bmp.isMutable) bmp.copy(Bitmap.Config.ARGB_8888, true) else bmp
    }
}
