package camera

import android.hardware.Camera

/**
 * Shutter callback handed to Camera.takePicture. Giving takePicture a shutter callback is what
 * makes the camera service play its shutter sound at the moment of capture; the picture itself
 * arrives in PictureSaver.
 */
class ShutterCallback : Camera.ShutterCallback {
    override fun onShutter() {
        // The sound is played by the camera service; nothing else happens at the shutter moment.
    }
}
