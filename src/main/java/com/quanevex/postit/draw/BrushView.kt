/*
 * Draws a preview of a DrawBrush. The brush tip is stretched sideways according to the brush width
 * and tinted. It is stacked above a tinted body image and can be rotated. Setting brush or rotated
 * rebuilds the cached bitmap in updateBmp, then redraws and re-measures the view. onMeasure sizes
 * the view to that bitmap plus padding, and onDraw paints it at the origin. Each rebuild decodes
 * the resources again and scales them by penScale.
 */
package com.quanevex.postit.draw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.quanevex.postit.R

class BrushView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Setting null clears the preview.
     */
    var brush: DrawBrush? = null
        set(value) {
            field = value
            updateBmp()
        }

    var rotated = false
        set(value) {
            field = value
            updateBmp()
        }

    private val paint = Paint()
    private var bmp: Bitmap? = null
    /**
     * Scales both the tip and body bitmaps, so a 100-pixel image becomes 70 pixels.
     */
    private val penScale = 0.7f

    private fun getBodyBitmap(): Bitmap? {
        // Eraser and text have no body. Marker and unknown types use pen_body2.
        val resId = when (brush?.type) {
            DrawBrush.TYPE_PEN -> R.drawable.pen_body1
            DrawBrush.TYPE_ERASER, DrawBrush.TYPE_TEXT -> return null
            DrawBrush.TYPE_HIGHLIGHTER -> R.drawable.highlighter_body1
            else -> R.drawable.pen_body2
        }

        val bitmap = BitmapFactory.decodeResource(resources, resId)
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * penScale).toInt(),
            (bitmap.height * penScale).toInt(),
            true
        )
    }

    /**
     * This is the fraction of the tip, from the top, that stays tinted. Below it, the untinted
     * pixels are drawn back on top. For a pen with a tip 100 high, the top 45 rows stay tinted.
     * Text at 1 leaves no region and tints all of it.
     */
    private fun getBrushHeight(): Float = when (brush?.type) {
        DrawBrush.TYPE_TEXT -> 1f
        DrawBrush.TYPE_HIGHLIGHTER -> 0.25f
        DrawBrush.TYPE_MARKER -> 0.2f
        DrawBrush.TYPE_PEN -> 0.45f
        else -> 0f
    }

    private fun getTipBitmap(): Bitmap {
        val resId = when (brush?.type) {
            DrawBrush.TYPE_ERASER -> R.drawable.eraser_tip
            DrawBrush.TYPE_HIGHLIGHTER -> R.drawable.highlighter_tip
            DrawBrush.TYPE_MARKER -> R.drawable.pen_tip1
            DrawBrush.TYPE_PEN -> R.drawable.pen_tip2
            DrawBrush.TYPE_TEXT -> R.drawable.text_tip
            else -> R.drawable.pen_grad
        }

        val bitmap = BitmapFactory.decodeResource(resources, resId)
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * penScale).toInt(),
            (bitmap.height * penScale).toInt(),
            true
        )
    }

    /**
     * The resource bitmap is copied to a mutable ARGB_8888 copy so it stays unchanged. MULTIPLY
     * also multiplies alpha, so transparent pixels stay transparent.
     */
    private fun recolorBrush(bitmap: Bitmap, color: Int): Bitmap {
        val recolored = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(recolored).drawColor(color, PorterDuff.Mode.MULTIPLY)
        return recolored
    }

    private fun updateBmp() {
        bmp = null
        brush?.let { b ->
            val tip = getTipBitmap()
            // Divides width by the mean of the first and last entries of sizes, which must be
            // non-empty. With sizes from 2 to 10, a width of 6 gives 1.0, 12 gives 1.5 and 0 gives
            // 0.5.
            val sizeRatio = 0.5f + 0.5f * b.width / ((b.sizes.first() + b.sizes.last()) * 0.5f)
            val tipWidth = tip.width
            val tipHeight = tip.height
            val bitmap = Bitmap.createBitmap(tip.width, tip.height, Bitmap.Config.ARGB_8888)

            val divider = tipWidth / 3
            // These are the widths of the end pieces. The total width stays the same, and the
            // middle grows as sizeRatio rises. A tip 90 wide with divider 30 gives ends of 30 at
            // ratio 1.0, and ends of 22 with a middle of 46 at ratio 1.5.
            val newDivider = (tipWidth - divider * sizeRatio).toInt() / 2

            // paint 3 tiled pieces for ends and stretched middle
            val canvas = Canvas(bitmap)
            // piece 1
            canvas.drawBitmap(tip, Rect(0, 0, divider, tipHeight), Rect(0, 0, newDivider, tipHeight), paint)
            // piece 2
            canvas.drawBitmap(tip, Rect(divider, 0, tipWidth - divider, tipHeight), Rect(newDivider, 0, tipWidth - newDivider, tipHeight), paint)
            // piece 3
            canvas.drawBitmap(tip, Rect(tipWidth - divider, 0, tipWidth, tipHeight), Rect(tipWidth - newDivider, 0, tipWidth, tipHeight), paint)

            val bodyTopHeight = (tip.height * getBrushHeight()).toInt()
            val bodyRegionHeight = bitmap.height - bodyTopHeight

            val bodyRegion = if (bodyRegionHeight > 0) Bitmap.createBitmap(bitmap, 0, bodyTopHeight, tipWidth, bodyRegionHeight) else null

            // The whole stretched tip is tinted, and then its lower part is restored from
            // bodyRegion.
            val tintedTip = recolorBrush(bitmap, b.color)
            if (bodyRegion != null) {
                Canvas(tintedTip).drawBitmap(bodyRegion, 0f, bodyTopHeight.toFloat(), paint)
            }

            val bodyBitmap = getBodyBitmap()
            val tintedBody = bodyBitmap?.let { recolorBrush(it, b.color) }

            // The tip is scaled to the body's width, keeping its aspect ratio. A 70x50 tip over a
            // 40x100 body gives a 40x28 tip and a 40x128 result. Without a body, the tip keeps its
            // own size.
            val tipDrawWidth = tintedBody?.width ?: tintedTip.width
            val tipDrawHeight = tipDrawWidth * tintedTip.height / tintedTip.width

            val result = Bitmap.createBitmap(tintedBody?.width ?: tintedTip.width, tipDrawHeight + (tintedBody?.height ?: 0), Bitmap.Config.ARGB_8888)

            val resultCanvas = Canvas(result)
            resultCanvas.drawBitmap(tintedTip, Rect(0, 0, tintedTip.width, tintedTip.height), Rect(0, 0, tipDrawWidth, tipDrawHeight), paint)

            tintedBody?.let {
                resultCanvas.drawBitmap(it, 0f, tipDrawHeight.toFloat(), paint)
            }

            bmp = if (rotated) {
                // Rotating by -90 degrees swaps the width and height of the result.
                val matrix = Matrix().apply { setRotate(-90f) }
                Bitmap.createBitmap(result, 0, 0, result.width, result.height, matrix, false)
            } else {
                result
            }
        }
        // requestLayout is needed because the measured size follows bmp.
        invalidate()
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = bmp ?: return
        canvas.drawBitmap(b, 0f, 0f, paint)
    }

    /**
     * The wanted size is the bitmap plus padding, or the suggested minimum when there is no
     * bitmap. The parent's measure spec can still limit it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            View.resolveSizeAndState(paddingLeft + paddingRight + (bmp?.width ?: suggestedMinimumWidth), widthMeasureSpec, 1),
            View.resolveSizeAndState(paddingTop + paddingBottom + (bmp?.height ?: suggestedMinimumHeight), heightMeasureSpec, 1)
        )
    }
}
