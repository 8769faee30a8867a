package camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.quanevex.postit.R
import com.quanevex.postit.board.BoardActivity
import com.quanevex.postit.board.BoardClickListener
import com.quanevex.postit.board.BoardPhotoListener
import com.quanevex.postit.note.Note
import com.quanevex.postit.note.NoteView

/**
 * Owns at most one set of overlay views on the board: the photo frame, its camera button and its
 * gallery button.
 */
class PhotoOverlay (
    private val activity: BoardActivity,
    private val mBoardLayout: FrameLayout,
    private val listener: BoardPhotoListener
){
    var photoLayout: FrameLayout? = null
    var cameraButton: ImageView? = null
    var galleryButton: ImageView? = null
    var cameraPreview: CameraPreview? = null
    var note: NoteView? = null

    // Shows the photo overlay over the note, with camera and gallery buttons
    fun attachPhoto(note: NoteView){
        val boardLayout = mBoardLayout
        this.note = note

        // Clear any existing Photo overlay view
        hidePhoto()

        // Create the new photo view and set it to the entire layout size
        val imageView = ImageView(activity).apply {
            setImageResource(R.drawable.camera_background)
            scaleType = ImageView.ScaleType.FIT_XY
        }
        val layout = FrameLayout(activity)
        layout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        photoLayout = layout

        // Get the note and photo frame Rects and buttons sizes
        val left = note.layoutParams.leftMargin
        val top = note.layoutParams.topMargin
        val right = left + note.layoutParams.width
        val bottom = top + note.layoutParams.height
        // Notes are placed by margins in the board's FrameLayout, so their rect is rebuilt from
        // those margins.
        val noteRect = Rect(left, top, right, bottom)
        val photoRect = NoteView.getPhotoRect(noteRect)
        // Buttons are a fifth of the photo height with a tenth of that as padding: a 500 px photo
        // gives 100 px buttons and 10 px padding.
        val smallSize = photoRect.height() / 5
        val padding = smallSize / 10

        // Position and show the icons using layout margins:
        val permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)

        // Check for needed permissions
        when (permission) {
            // Without camera permission the request goes out with code 302 and only the gallery
            // button is added; this call shows no camera view after a later grant.
            PackageManager.PERMISSION_GRANTED ->
            {

                // Create the camera hardware preview view and add the photo layout to the board
                cameraPreview = CameraPreview(activity, layout)
                boardLayout.addView(layout, FrameLayout.LayoutParams(
                    photoRect.width(), photoRect.height()).apply {
                        setMargins(photoRect.left, photoRect.top, 0, 0)
                    }
                )

                // Create the camera button and add it to the board
                val cameraIcon = ImageView(activity)
                cameraIcon.adjustViewBounds = true
                cameraIcon.scaleType = ImageView.ScaleType.FIT_CENTER
                cameraIcon.setImageResource(R.drawable.camera_icon)
                cameraIcon.keepScreenOn = true
                cameraIcon.setPadding(padding, padding, padding, padding)
                // Centered under the photo frame, a twentieth of its height below it; the gallery
                // button uses the same top.
                val left = photoRect.left + photoRect.width() / 2 - smallSize / 2
                val top = photoRect.bottom + photoRect.height() / 20
                boardLayout.addView(cameraIcon, FrameLayout.LayoutParams(smallSize, smallSize).apply {
                        setMargins(left, top, 0, 0)
                    }
                )
                cameraIcon.visibility = View.VISIBLE
                cameraIcon.setOnClickListener(BoardClickListener(1, cameraIcon, this, layout))
                cameraButton = cameraIcon
            }

            else -> ActivityCompat.requestPermissions(activity,
                arrayOf(Manifest.permission.CAMERA),
                BoardActivity.REQ_CAMERA_PERMISSIONS)
        }

        // Create the "use gallery" icon and add it to the board
        val galleryIcon = ImageView(activity)
        galleryIcon.adjustViewBounds = true
        galleryIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        galleryIcon.setImageResource(android.R.drawable.ic_menu_gallery)
        galleryIcon.keepScreenOn = true
        galleryIcon.setPadding(padding, padding, padding, padding)
        // The right edge lines up with the photo frame's right edge.
        val xPos = photoRect.right - smallSize
        val yPos = photoRect.bottom + photoRect.height() / 20
        boardLayout.addView(galleryIcon, FrameLayout.LayoutParams(smallSize, smallSize).apply {
            setMargins(xPos, yPos, 0, 0)
        })
        galleryIcon.visibility = View.VISIBLE
        galleryIcon.setOnClickListener { view: View ->
            activity.pickImage()
        }
        galleryButton = galleryIcon

    }

    fun hidePhoto () {
        // Removing the photo layout detaches its TextureView, whose destroyed surface stops and
        // releases the camera.
        photoLayout?.visibility = View.GONE
        mBoardLayout.removeView(photoLayout)
        photoLayout = null
        // Re-enabled here because a capture disables it.
        cameraButton?.isEnabled = true
        mBoardLayout.removeView(cameraButton)
        cameraButton?.visibility = View.GONE
        cameraButton = null
        galleryButton?.visibility = View.GONE
        mBoardLayout.removeView(galleryButton)
        galleryButton = null
    }

    fun applyPhoto (context: Context, bitmap: Bitmap?, view: NoteView?) {
        // With no bitmap or no note nothing changes and the overlay stays open.
        if (bitmap == null) return
        if (view == null) return

        // Add the photo to the NoteView, then hide the overlay
        // to show the photo as the new background
        view.drawPhoto(context, bitmap)
        view.note.apply {
            colorIndex = Note.CAPTURED_POLAROID_COLOR_INDEX
        }
        listener.onSetPicture(bitmap)
        hidePhoto()
    }
}
