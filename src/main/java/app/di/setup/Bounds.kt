package app.di.setup

import kotlin.math.min

/**
 * Size of a screen or layout in pixels, used to turn stored screen fractions into positions and
 * to rescale legacy notes saved on a screen of this size.
 */
class Bounds(val width: Int, val height: Int) {
    /**
     * Horizontal factor from a screen fraction to pixels: x = 0.5 on a 1080-wide screen gives 540.
     */
    val scaleX: Float
        get() = width.toFloat()

    /**
     * Vertical factor from a screen fraction to pixels.
     */
    val scaleY: Float
        get() = height.toFloat()

    /**
     * The shorter side, the reference legacy stroke widths were measured against.
     */
    val value: Float
        get() = min(width, height).toFloat()

    /**
     * numerator / denominator is the height to width ratio, which turns a legacy y fraction of
     * the height into a fraction of the width.
     */
    val numerator: Int
        get() = height

    val denominator: Int
        get() = width
}
