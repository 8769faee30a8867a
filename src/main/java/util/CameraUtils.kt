package util

import android.app.Activity
import android.hardware.Camera
import android.view.Surface
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Helpers for the back camera preview.
 */
object CameraUtils {
    /**
     * Clockwise degrees (0, 90, 180 or 270) the back camera's image must turn to show upright on
     * the activity's display.
     */
    fun displayRotation(activity: Activity): Int {
        val degrees = when (activity.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val info = Camera.CameraInfo()
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break
        }
        return (info.orientation - degrees + 360) % 360
    }

    /**
     * The size whose aspect ratio (long side over short side) is closest to w x h, within 0.1,
     * and whose short side is closest to the target's; without such a ratio, just the closest
     * short side.
     */
    fun optimalSize(sizes: List<Camera.Size>, w: Int, h: Int): Camera.Size {
        val targetRatio = max(w, h).toDouble() / max(1, min(w, h))
        val targetShort = min(w, h)
        var optimal: Camera.Size? = null
        var minDiff = Int.MAX_VALUE
        for (size in sizes) {
            val ratio = max(size.width, size.height).toDouble() / max(1, min(size.width, size.height))
            if (abs(ratio - targetRatio) > 0.1) continue
            val diff = abs(min(size.width, size.height) - targetShort)
            if (diff < minDiff) {
                optimal = size
                minDiff = diff
            }
        }
        if (optimal == null) {
            for (size in sizes) {
                val diff = abs(min(size.width, size.height) - targetShort)
                if (diff < minDiff) {
                    optimal = size
                    minDiff = diff
                }
            }
        }
        return optimal ?: throw IllegalArgumentException("No camera sizes")
    }
}
