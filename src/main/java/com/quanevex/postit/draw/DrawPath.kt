/*
 * Holds one stroke, a brush plus an ordered list of points carrying velocity, and renders it on a
 * Canvas either as one quadratic-smoothed stroke or as a chain of filled circles whose size is
 * interpolated between neighbouring points. The companion readers and write share one binary
 * layout: brush, point count, then each point, so they must change together.
 */
package com.quanevex.postit.draw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Parcelable
import app.di.setup.Bounds
import com.google.gson.annotations.SerializedName
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ObjectInputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.parcelize.Parcelize

@Parcelize
data class DrawPath(
    @SerializedName("brush") val brush: DrawBrush,
    @SerializedName("points") val points: ArrayList<DrawPoint> = arrayListOf()
) : Parcelable {
    companion object {
        /**
         * Reads the layout produced by write: brush first, then an int count, then that many
         * points; a count of zero gives an empty stroke.
         */
        fun read(dis: DataInputStream) =
            DrawPath(DrawBrush.read(dis)).apply {
                val len = dis.readInt()

                (0 until len).forEach { _ ->
                    points.add(DrawPoint.read(dis))
                }
            }

        /**
         * Same order as read, but on an ObjectInputStream, with size passed on so the brush and
         * points can rescale their legacy values.
         */
        fun readLegacy(ois: ObjectInputStream, size: Bounds) =
            DrawPath(DrawBrush.readLegacy(ois, size)).apply {
                val len = ois.readInt()

                (0 until len).forEach { _ ->
                    points.add(DrawPoint.readLegacy(ois, size))
                }
            }
    }

    /**
     * Point coordinates are scaled to the canvas size divided by canvasScale; offset must index an
     * existing point.
     */
    fun draw(canvas: Canvas, paint: Paint, offset: Int, canvasScale: Float) {
        paint.color = brush.drawColor
        if (brush.isBezier) {
            val path = Path()
            val p1 = points[offset]
            // Points are multiplied by these, so stored coordinates act as fractions of the
            // canvas: with a width of 600 and canvasScale 2, x = 0.5 maps to 150.
            val w = canvas.width / canvasScale
            val h = canvas.height / canvasScale

            var x = p1.x * w
            var y = p1.y * h
            // The brush width is scaled against a 300-unit reference, so a width of 3 on w = 600
            // gives a 6-pixel stroke.
            paint.strokeWidth = brush.getWidth(p1.velocity) * w / 300
            paint.style = Paint.Style.STROKE

            path.moveTo(x, y)

            for (i in offset + 1 until points.size - 1) {
                val p2 = points[i]
                val nextX = p2.x * w
                val nextY = p2.y * h
                brush.getWidth(p2.velocity)

                // Curve through the previous point towards the midpoint of the segment
                path.quadTo(x, y, x + ((nextX - x) * 0.5f), y + ((nextY - y) * 0.5f))
                x = nextX
                y = nextY
            }

            canvas.save()
            canvas.drawPath(path, paint)
            canvas.restore()
        } else {
            paint.style = Paint.Style.FILL

            // Each pair of neighbouring points is drawn as its own segment with its own clip.
            for (i in offset until points.size - 1) {
                val p1 = points[i]
                val p2 = points[i + 1]
                val w = canvas.width / canvasScale
                val h = canvas.height / canvasScale
                var x = p1.x * w
                var y = p1.y * h
                var width = brush.getWidth(p1.velocity) * w / 300
                val endX = p2.x * w
                val endY = p2.y * h
                val widthEnd = brush.getWidth(p2.velocity) * w / 300
                var dx = endX - x
                var dy = endY - y
                var dw = widthEnd - width
                var pd = 0.0f

                canvas.save()

                // The box reaches a full width past each end while the circles use half the width
                // as radius, so only the clamp to 0..w and 0..h can cut a circle.
                val left = max(min(x - width, endX - widthEnd), 0.0f)
                val top = max(min(y - width, endY - widthEnd), 0.0f)
                val right = max(x + width, endX + widthEnd)
                val bottom = max(y + width, endY + widthEnd)
                val clipRight = min(right, w)
                val clipBottom = min(bottom, h)

                canvas.clipRect(left, top, clipRight, clipBottom)

                // The normalized distance is scaled by w for both axes.
                val distance = p1.toDistance(p2) * w
                // Steps are a third of the thinner end's width so the circles overlap; with widths
                // 6 and 9 and a distance of 10, ds is 1.98, scale is 0.198, and six circles are
                // stamped before pd reaches 11.88.
                val ds = min(width, widthEnd) * 0.33f
                val st: Float
                if (distance > ds) {
                    val scale = ds / distance
                    dx *= scale
                    dy *= scale
                    dw *= scale
                    st = scale * distance
                } else {
                    // A short segment takes one step over the whole distance, so the do-while
                    // stamps a single circle at p1; a zero distance also ends after one circle.
                    st = distance
                }

                // Stamp circles along the segment, interpolating position and width
                do {
                    paint.strokeWidth = width
                    canvas.drawCircle(x, y, 0.5f * width, paint)
                    pd += st
                    x += dx
                    y += dy
                    width += dw
                } while (pd < distance)

                canvas.restore()
            }
        }
    }

    /**
     * Must keep the order that read expects.
     */
    fun write(dos: DataOutputStream) {
        brush.write(dos)
        dos.writeInt(points.size)

        for (i in points.indices) {
            points[i].write(dos)
        }
    }
}
