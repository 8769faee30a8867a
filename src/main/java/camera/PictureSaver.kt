/*
 * Decodes captured JPEG bytes into a bitmap and turns it by the preview's display rotation when
 * that is nonzero. It then hands the bitmap to the overlay to set on its current note.
 */
package camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera

class PictureSaver(
    val owner: PhotoOverlay,
    private val context: Context) : Camera.PictureCallback
{
    override fun onPictureTaken(data: ByteArray, camera: Camera?) {
        var bitmap: Bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        // Rotate the picture by the rotation used for the preview
        val width = bitmap.width
        val height = bitmap.height
        owner.cameraPreview?.let { cp ->
            if (cp.cameraRotate != 0) {
                val matrix = Matrix()
                matrix.postRotate(cp.cameraRotate.toFloat())
                // For a 90 or 270 degree turn, the new bitmap has width and height swapped.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
            }
        }
        // applyPhoto does nothing if the overlay has no note.
        owner.applyPhoto(context, bitmap, owner.note)
    }
}
