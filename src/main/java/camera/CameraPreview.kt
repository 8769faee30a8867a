package camera

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import util.CameraUtils
import com.quanevex.postit.board.BoardActivity
import java.io.IOException

@SuppressLint("ViewConstructor")
class CameraPreview(
    private val activity: BoardActivity,
    layout: FrameLayout
) : ViewGroup(activity), TextureView.SurfaceTextureListener {

    private val textureView: TextureView = TextureView(activity)
    private lateinit var mSupportedPreviewSizes: List<Camera.Size>
    private lateinit var mPreviewSize: Camera.Size
    internal var camera: Camera? = null
    internal var cameraRotate = 0

    init {
        // Listen for the surface and add the TextureView behind the layout's other views
        textureView.surfaceTextureListener = this
        layout.addView(textureView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onLayout(
        changed: Boolean, left: Int, top: Int, right: Int, bottom: Int
    ) {
        // Use the camera's current preview size when the camera is open,
        // otherwise the chosen preview size
        val preview: View = textureView ?: return
        val width = right - left
        val height = bottom - top

        // Both lateinit sizes must already be set: reading mPreviewSize before onMeasure assigns
        // it throws.
        val previewWidth = mPreviewSize.width
        val previewHeight = mPreviewSize.height
        val parameters = camera?.parameters
        if (parameters != null) {
            val cameraWidth: Int
            val cameraHeight: Int
            val rotation = CameraUtils.displayRotation(activity)
            // At 90 or 270 degrees the preview is drawn rotated, so the camera's width and height
            // swap.
            if (rotation == 90 || rotation == 270) {
                cameraWidth = parameters.previewSize.height
                cameraHeight = parameters.previewSize.width
            } else {
                cameraWidth = parameters.previewSize.width
                cameraHeight = parameters.previewSize.height
            }

            // Center the child TextureView within the parent
            if (width * cameraHeight < height * cameraWidth) {
                val childWidth: Int = width * cameraHeight / height
                preview.layout(
                    (childWidth - cameraWidth) / 2, 0,
                    (childWidth + cameraWidth) / 2, cameraHeight
                )
            } else {
                val childHeight: Int = height * cameraWidth / width
                preview.layout(
                    0, (cameraHeight - childHeight) / 2,
                    cameraWidth, (cameraHeight + childHeight) / 2
                )
            }
        } else {
            // Center the child TextureView within the parent
            if (width * previewHeight > height * previewWidth) {
                val childWidth: Int = height * previewWidth / previewHeight
                preview.layout(
                    (width - childWidth) / 2, 0,
                    (width + childWidth) / 2, height
                )
            } else {
                // Otherwise keep the full width and center a shorter child, leaving bands at top
                // and bottom.
                val childHeight: Int = width * previewHeight / previewWidth
                preview.layout(
                    0, (height - childHeight) / 2,
                    width, (height + childHeight) / 2
                )
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Take the available size and choose the supported preview size
        // that fits it best

        val width: Int = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val height: Int = resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)
        // mSupportedPreviewSizes is only assigned once the surface is available; measuring before
        // that throws.
        mPreviewSize = CameraUtils.optimalSize(mSupportedPreviewSizes, width, height)
    }

    // Required by the SurfaceTextureListener interface
    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture, width: Int, height: Int
    ) {
        // Open the Camera instance, set auto focus (or fixed), and show preview
        camera = Camera.open()
        // Camera.open() returns null when the device has no back-facing camera, and the !! then
        // throws.
        mSupportedPreviewSizes = camera!!.parameters.supportedPreviewSizes
        cameraRotate = CameraUtils.displayRotation(activity)
        camera!!.setDisplayOrientation(cameraRotate)
        // This is a copy; none of the edits below reach the camera until it is assigned back.
        val parms: Camera.Parameters = camera!!.parameters

        // Optimize the picture size to the available surface on the device
        val optimalPictureSize = CameraUtils.optimalSize(
            parms.supportedPictureSizes, width, height
        )
        parms.setPictureSize(optimalPictureSize.width, optimalPictureSize.height)

        // Use auto focus if available, else fixed focus
        parms.focusMode =
            if (parms.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                Camera.Parameters.FOCUS_MODE_AUTO
            else Camera.Parameters.FOCUS_MODE_FIXED

        // Now get the device aspect ratio independent of the orientation
        val deviceRatio: Float =
            if (width > height) width.toFloat() / height
            else height.toFloat() / width
        // deviceRatio is the long side over the short side in either orientation, so it is always
        // at least 1.
        val cameraRatio = optimalPictureSize.width.toFloat() / optimalPictureSize.height

        // Determine if the orientation is in portrait
        val portrait: Boolean =
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> true
                else -> false
            }

        // Scale the preview so that the camera picture keeps its aspect
        // ratio on the preview surface
        var previewWidth = width
        var previewHeight = height
        var scaleX = 1.0f
        var scaleY = 1.0f
        // The preview takes the supported preview size nearest the picture's, so preview and
        // capture share one aspect ratio where the camera allows it.
        val previewSize = CameraUtils.optimalSize(
            mSupportedPreviewSizes, optimalPictureSize.width, optimalPictureSize.height
        )
        parms.setPreviewSize(previewSize.width, previewSize.height)

        // First, calculate old and new scale based on aspect ratio comparisons
        if (portrait && cameraRatio > deviceRatio) {
            previewHeight = (optimalPictureSize.width.toFloat() /
                    optimalPictureSize.height * width).toInt()
            scaleY = previewHeight.toFloat() / height
        } else if (portrait && cameraRatio < deviceRatio) {
            // Example: portrait 1080x1920 (ratio 1.78) with a 1600x1200 picture (1.33) gives
            // previewWidth 1920/1.33 = 1440 and scaleX 1440/1080 = 1.33.
            previewWidth = (height / (optimalPictureSize.width.toFloat() /
                    optimalPictureSize.height)).toInt()
            scaleX = previewWidth.toFloat() / width
        } else if (!portrait && cameraRatio < deviceRatio) {
            previewHeight = (width / (optimalPictureSize.width.toFloat() /
                    optimalPictureSize.height)).toInt()
            scaleY = previewHeight.toFloat() / height
        } else if (!portrait && cameraRatio > deviceRatio) {
            previewWidth = (optimalPictureSize.width.toFloat() /
                    optimalPictureSize.height * height).toInt()
            scaleX = previewWidth.toFloat() / width
        } else {
            scaleX = 1f; scaleY = 1f
            previewWidth = width; previewHeight = height
        }

        // Now set the camera and view transformation from the aspect
        // ratio calculations
        camera!!.parameters = parms
        val matrix = Matrix()
        matrix.setScale(scaleX, scaleY)
        // Scaling grows from the top-left corner, so shift back by half the overflow to center it;
        // 1440 wide in 1080 shifts by -180.
        if (scaleX > 1) {
            matrix.postTranslate(
                (previewWidth - width) * -0.5f, 0f)
        }
        if (scaleY > 1) {
            matrix.postTranslate(
                0f, (previewHeight - height) * -0.5f)
        }
        textureView.setTransform(matrix)
        // Run measure and layout again now that the camera parameters are set.
        requestLayout()
        try {
            camera!!.setPreviewTexture(surface)
            camera!!.startPreview()
        } catch (ignored: IOException) {}
    }

    // Required by the SurfaceTextureListener interface
    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture, width: Int, height: Int
    ) {}

    // Required by the SurfaceTextureListener interface
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Releasing lets other apps open the camera; returning true tells TextureView to release
        // the SurfaceTexture itself.
        camera?.stopPreview()
        camera?.release()
        return true
    }

    // Required by the SurfaceTextureListener interface
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
