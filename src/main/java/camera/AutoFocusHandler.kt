/*
 * When autofocus ends, disables the overlay's camera button and takes a picture whose JPEG data
 * goes to a PictureSaver for the overlay.
 */
package camera

import android.content.Context
import android.hardware.Camera
import android.widget.ImageView

internal class AutoFocusHandler(
    private val owner: PhotoOverlay,
    private val view: ImageView, private val camera: Camera) : Camera.AutoFocusCallback
{
    override fun onAutoFocus(success: Boolean, camera: Camera?) {
        val context: Context = view.context
        owner.cameraButton?.isEnabled = false
        // Runs whether or not focus succeeded, and uses the stored camera rather than the
        // callback's argument.
        this.camera.takePicture(ShutterCallback(),
            null, PictureSaver(owner, context))
        // this calls the PictureCallback on completion
    }
}
