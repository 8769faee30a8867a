/*
 * Handles clicks in one of two ways, chosen by kind. Kind 0 passes the click to
 * BoardActivity.invokeCreateToolButtonClick. Any other kind runs a camera step on a PhotoOverlay.
 * When the layout is GONE, that step restarts the preview. Otherwise it takes a picture, either at
 * once or after autofocus.
 */
package com.quanevex.postit.board

import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import camera.AutoFocusHandler
import camera.CameraPreview
import camera.PhotoOverlay
import camera.PictureSaver
import camera.ShutterCallback
import com.quanevex.postit.draw.DrawBrush
import com.quanevex.postit.note.Note

/**
 * The generic fields are cast differently for each kind. For 0, view is a ViewGroup, owner is a
 * BoardActivity and target is a DrawBrush. For any other kind, owner is a PhotoOverlay, target is
 * a FrameLayout and view is an ImageView. A mismatch throws ClassCastException when the click
 * arrives.
 */
internal class BoardClickListener(
    val kind: Int,
    val view: View,
    val owner: Any,
    val target: Any
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val container = this.view as ViewGroup
                // this.view is the container, while the parameter view is the button that was
                // clicked.
                BoardActivity.invokeCreateToolButtonClick(owner as BoardActivity, target as DrawBrush, container, view)
            }
            else -> {
                val photoOverlay = owner as PhotoOverlay
                val layout = target as FrameLayout
                val imageView = this.view as ImageView
                val cameraPreview: CameraPreview? = photoOverlay.cameraPreview
                // If there is no preview or no camera, the click does nothing.
                if (cameraPreview != null) {
                    val camera = cameraPreview.camera
                    if (camera != null) {
                        // A GONE layout makes the click resume the live preview and show it. It
                        // also sets the note back to the empty polaroid colour.
                        if (layout.visibility == View.GONE) {
                            camera.startPreview()
                            layout.visibility = View.INVISIBLE
                            photoOverlay.cameraPreview?.visibility = View.VISIBLE
                            val noteView = photoOverlay.note
                            if (noteView != null) {
                                val note = noteView.note
                                if (note != null) {
                                    note.colorIndex = Note.EMPTY_POLAROID_COLOR_INDEX
                                }
                            }
                        } else {
                            val focusMode = camera.getParameters().getFocusMode()
                            // In auto or macro focus mode, the camera focuses first and
                            // AutoFocusHandler receives the result. Every other mode takes the
                            // picture immediately.
                            if (focusMode != Camera.Parameters.FOCUS_MODE_AUTO && focusMode != Camera.Parameters.FOCUS_MODE_MACRO) {
                                val context = imageView.context
                                // The button is disabled before takePicture, so a second tap
                                // cannot start another capture while this one is running.
                                photoOverlay.cameraButton?.isEnabled = false
                                camera.takePicture(ShutterCallback(), null, PictureSaver(photoOverlay, context))
                            } else {
                                camera.autoFocus(AutoFocusHandler(photoOverlay, imageView, camera))
                            }
                        }
                    }
                }
            }
        }
    }
}
