/*
 * NoteView keeps the bitmaps that show one note on screen: a background (the blank note,
 * optionally with text) and a stroke bitmap drawn from the note's paths and masked against that
 * background. loadBitmap and getBaseBitmap build these bitmaps or shrink cached ones. setBitmap
 * pushes them into two ImageViews that addToLayout creates, with the shadow below the strokes.
 * updateLocation sizes, places and rotates both views by a focus value. Touches enter through
 * onTouch and reach paintNote, which appends points to the newest stroke and repaints only a dirty
 * rectangle. The companion object shares a shadow bitmap and cached blank-note images across all
 * instances.
 */
package com.quanevex.postit.note

import util.BitmapLoader
import paths.FilePaths
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.di.setup.BrushDefaults
import app.di.setup.Bounds
import app.di.setup.DisplayHelper
import com.quanevex.postit.R
import com.quanevex.postit.draw.DrawBrush
import com.quanevex.postit.draw.DrawPath
import com.quanevex.postit.draw.DrawPoint
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class NoteView(var note: Note) {
    /**
     * With the background as source, DST_ATOP keeps the source's alpha, shows stroke pixels where
     * they exist and the background where the stroke bitmap is transparent, so strokes end up
     * clipped to the note's shape.
     */
    private val maskPaint: Paint by lazy {
        Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP) }
    }

    private var strokesView: ImageView? = null
    private var shadowView: ImageView? = null
    private var strokeBmp: Bitmap? = null
    private var bgBmp: Bitmap? = null
    /**
     * Records whether the cached background was built with text; getBaseBitmap drops both cached
     * bitmaps when a call asks for the other variant.
     */
    private var bgBmpHasText = true
    /**
     * Time, smoothed velocity and position of the previous sample in the current stroke, carried
     * between touch events.
     */
    private var strokeTime: Long = 0
    private var strokeVelocity = 0f
    private var touchX = 0f
    private var touchY = 0f

    /**
     * Draws all paths onto a fresh bitmap the size of the background, scaled by background width
     * over editing width. For example, a 400-wide background with an 800-wide editing size gives a
     * scale of 0.5.
     */
    private fun createStrokeBitmap(context: Context, bgBmp: Bitmap): Bitmap {
        var dm = DisplayHelper.instance
        if (dm == null) {
            dm = DisplayHelper(context)
            DisplayHelper.instance = dm
        }
        val strokeBmp = Bitmap.createBitmap(bgBmp.width, bgBmp.height, Bitmap.Config.ARGB_8888)
        val scale = bgBmp.width / dm.computeDialogWidth(true).toFloat()
        note.drawPaths(strokeBmp, scale)
        maskBg(strokeBmp, bgBmp)
        return strokeBmp
    }

    /**
     * Reuses the cached stroke bitmap when its width matches, and only ever shrinks it; when there
     * is no cache or the cache is narrower, the strokes are redrawn. The result is not stored
     * here, because setBitmap does that.
     */
    private fun getStrokeBitmap(context: Context, mutable: Boolean): Bitmap {
        val bgBmp = this.bgBmp ?: getBaseBitmap(context, true, true, false)
        val width = bgBmp.width
        var strokeBmp = this.strokeBmp
        if (strokeBmp != null) {
            if (width == strokeBmp.width && (!mutable || strokeBmp.isMutable)) return strokeBmp
            // Example: cached 1000 wide, target 300: half is 500, 300 < 500, so it first scales to
            // 500, then to 300, which keeps the smoothing quality better than one large step.
            if (width <= strokeBmp.width) {
                // Halve first when the target is much smaller
                val half = strokeBmp.width / 2
                if (width < half) strokeBmp = Bitmap.createScaledBitmap(
                    strokeBmp, half, strokeBmp.height / 2, true
                )
                if (width != strokeBmp.width) strokeBmp = Bitmap.createScaledBitmap(
                    strokeBmp, width, strokeBmp.height * width / strokeBmp.width, true
                )
                // When equal width was rejected only because the bitmap is immutable, no scaling
                // happens and this copy supplies mutability.
                return if (mutable && !strokeBmp.isMutable) strokeBmp.copy(Bitmap.Config.ARGB_8888, true) else strokeBmp
            }
        }
        return createStrokeBitmap(context, bgBmp)
    }

    /**
     * The rotation fades from the note's full angle at focus 0 to none at focus 1; an angle of 10
     * at focus 0.25 gives 7.5 degrees. The scale is pre-concatenated, so it resizes the bitmap to
     * bmpW before the rotation is applied.
     */
    private fun getMatrix(bmp: Bitmap?, focus: Float, bmpW: Float): Matrix {
        val matrix = Matrix()
        matrix.postRotate((1 - focus) * note.getAngle())
        if (bmp != null) {
            val s = bmpW / bmp.width
            if (s != 1f) matrix.preConcat(Matrix().apply { setScale(s, s) })
        }
        return matrix
    }

    /**
     * Raw speed is distance over elapsed time, floored at 1, then moved halfway from the previous
     * value. For example, prevV 5 with a distance of 30 over 10 ms gives 3, and the result is 4. A
     * zero time returns prevV and avoids dividing by zero.
     */
    private fun getVelocity(dx: Float, dy: Float, time: Long, prevV: Float): Float {
        if (time == 0L) return prevV
        val v = sqrt((dx * dx + dy * dy).toDouble()) / time.toDouble()
        val newV: Double = max(v, 1.0)
        return (prevV + 0.5 * (newV - prevV)).toFloat()
    }

    /**
     * With a region, only that rectangle of the source is composited onto the same rectangle of
     * the destination.
     */
    private fun maskBg(dstBmp: Bitmap, srcBmp: Bitmap, region: Rect? = null) {
        val cv = Canvas(dstBmp)
        if (region != null) {
            cv.drawBitmap(srcBmp, region, region, maskPaint)
        } else {
            cv.drawBitmap(srcBmp, 0f, 0f, maskPaint)
        }
    }

    private fun isTouchClose(x: Float, y: Float): Boolean {
        return false
    }

    /**
     * Needs a stroke bitmap and, for move or up events, an existing stroke; ACTION_DOWN creates
     * that stroke. Points are stored divided by bitmap width on both axes, and brush widths are
     * defined for a 300-wide bitmap, so both survive resizing.
     */
    private fun paintNote(event: MotionEvent, brush: DrawBrush) {
        var strokeBmp = this.strokeBmp ?: return
        val bmpW = strokeBmp.width.toFloat()
        // Horizontal distance is normalised to a 300-wide bitmap, and vertical distance is
        // weighted five times more. For example, bmpW 600 gives 0.5 and 2.5.
        val velocityFactorW = 300f / bmpW
        val velocityFactorY = velocityFactorW * 5
        val startVelocity = 5f
        // Starts a new path with a copy of the brush. The stroke begins from the earliest batched
        // sample when there is one.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val hist = event.historySize
            touchX = if (hist > 0) event.getHistoricalX(0) else event.x
            touchY = if (hist > 0) event.getHistoricalY(0) else event.y
            strokeVelocity = startVelocity
            strokeTime = if (hist > 0) event.getHistoricalEventTime(0) else event.eventTime
            val width = brush.width
            note.strokes.add(
                DrawPath(DrawBrush(brush.type, width, brush.color))
            )
        }
        val x = event.x
        val y = event.y
        val time = event.eventTime
        var drawPath = note.strokes[note.strokes.size - 1]
        // Drawing restarts from the last existing point, so the new segment joins the old one.
        var strokeIndex = max(0, drawPath.points.size - 1)
        val brush = drawPath.brush
        // The dirty rectangle starts as the touch point and is grown by each update call.
        val touchPos = Rect(x.toInt(), y.toInt(), x.toInt(), y.toInt())
        if (drawPath.points.size > 0) {
            val point = drawPath.points[strokeIndex]
            update(
                touchPos, point.x * bmpW, point.y * bmpW, brush.getWidth(point.velocity) * bmpW / 300
            )
        }
        // All velocities in this event are measured from the position held before it, not from
        // each other.
        val x0 = touchX
        val y0 = touchY
        val hist = event.historySize
        for (i in 0 until hist) {
            val tm = event.getHistoricalEventTime(i)
            val hx = event.getHistoricalX(i)
            val hy = event.getHistoricalY(i)
            val v = getVelocity(
                (hx - x0) * velocityFactorW, (hy - y0) * velocityFactorY,
                tm - strokeTime, strokeVelocity
            )
            if (isTouchClose(hx, hy)) {
                drawPath.points.add(DrawPoint(hx / bmpW, hy / bmpW, v))
                update(
                    touchPos, hx, hy, brush.getWidth(v) * bmpW / 300
                )
                touchX = hx
                touchY = hy
                strokeVelocity = v
            }
        }
        var v = getVelocity(
            (x - x0) * velocityFactorW, (y - y0) * velocityFactorY,
            time - strokeTime, strokeVelocity
        )
        // An up event on an empty path gets velocity 1, the floor getVelocity would give.
        if (event.action == MotionEvent.ACTION_UP && drawPath.points.size == 0) v = 1f
        drawPath.points.add(DrawPoint(x / bmpW, y / bmpW, v))
        update(
            touchPos, x, y, brush.getWidth(v) * bmpW / 300
        )
        strokeTime = time
        strokeVelocity = v
        // Bezier paths are redrawn from their first point, so the dirty rectangle must cover every
        // earlier point. During moves, drawing goes onto a fresh copy, which leaves this.strokeBmp
        // unchanged until ACTION_UP draws onto it.
        if (drawPath.brush.isBezier) {
            if (event.action != MotionEvent.ACTION_UP) strokeBmp = strokeBmp.copy(
                Bitmap.Config.ARGB_8888, true
            )
            for (i in 0 until strokeIndex) {
                val point = drawPath.points[i]
                update(
                    touchPos, point.x * bmpW, point.y * bmpW,
                    brush.getWidth(point.velocity) * bmpW / 300
                )
            }
            strokeIndex = 0
        }
        note.drawPath(drawPath, strokeBmp, strokeIndex)
        val bgBmp = this.bgBmp
        // Only the touched region is re-masked. Without a background, as on the non-editing path of
        // loadBitmap, no masking happens.
        if (bgBmp != null) maskBg(strokeBmp, bgBmp, touchPos)
        strokesView?.setImageBitmap(strokeBmp)
    }

    /**
     * The indexed assignment calls Rect.set(left, top, right, bottom) to grow the rectangle around
     * a circle of the given radius plus a 1 px border. For example, (100,100,100,100) with a
     * circle at (110,90) and radius 5 becomes (100,84,116,100).
     */
    private fun update(region: Rect, cx: Float, cy: Float, radius: Float) {
        val border = 1f
        region[min(region.left.toFloat(), cx - radius - border).toInt(), min(
            region.top.toFloat(), cy - radius - border
        ).toInt(), max(region.right.toFloat(), cx + radius + border).toInt()] = max(
            region.bottom.toFloat(), cy + radius + border
        ).toInt()
    }

    /**
     * Removing first stops repeated calls from stacking views. The shadow is added first so it
     * sits beneath the strokes, and the cached bitmaps are applied to the new views.
     */
    fun addToLayout(layout: FrameLayout, touchListener: View.OnTouchListener) {
        removeFromLayout(layout)
        val v = ImageView(
            layout.context
        )
        v.setOnTouchListener(touchListener)
        strokesView = v
        shadowView = ImageView(
            layout.context
        )
        layout.addView(shadowView)
        layout.addView(strokesView)
        setBitmap(strokeBmp, bgBmp)
    }

    /**
     * Same order as addToLayout: shadow first, then strokes on top of it.
     */
    fun bringToTop(layout: FrameLayout) {
        layout.bringChildToFront(shadowView)
        layout.bringChildToFront(strokesView)
    }

    /**
     * Drops only the cached bitmaps; the views keep whatever they last showed.
     */
    fun clearBitmap() {
        strokeBmp = null
        bgBmp = null
    }

    /**
     * Does nothing without a background, which is the case outside editing. The strokes are
     * rebuilt so the mask follows the new background.
     */
    fun drawPhoto(context: Context, picture: Bitmap) {
        val bgBmp = this.bgBmp ?: return
        note.drawPhotoBitmap(context, bgBmp, picture)
        setBitmap(createStrokeBitmap(context, bgBmp), bgBmp)
    }

    /**
     * Same reuse-and-shrink rule as getStrokeBitmap. Neither a rebuilt nor a scaled bitmap is
     * stored in bgBmp here; callers do that through setBitmap.
     */
    fun getBaseBitmap(
        context: Context, forEditing: Boolean = false, text: Boolean, mutable: Boolean
    ): Bitmap {
        var dm = DisplayHelper.instance
        if (dm == null) {
            dm = DisplayHelper(context)
            DisplayHelper.instance = dm
        }
        val width = dm.computeDialogWidth(forEditing)
        if (text != bgBmpHasText) {
            strokeBmp = null
            this.bgBmp = null
        }
        var bgBmp = this.bgBmp
        if (bgBmp != null) {
            if (width == bgBmp.width && (!mutable || bgBmp.isMutable)) return bgBmp
            if (width <= bgBmp.width) {
                // Halve first when the target is much smaller
                val half = bgBmp.width / 2
                if (width < half) bgBmp = Bitmap.createScaledBitmap(
                    bgBmp, half, bgBmp.height / 2, true
                )
                return if (width != bgBmp.width) Bitmap.createScaledBitmap(
                    bgBmp, width, bgBmp.height * width / bgBmp.width, true
                ) else bgBmp
            }
        }
        bgBmpHasText = text
        // Asked for a mutable bitmap whenever text will be drawn onto it.
        val baseBitmap = note.getBaseBitmap(context, forEditing, mutable || text)
        if (text) note.drawText(baseBitmap)
        return baseBitmap
    }

    /**
     * Returns a flattened copy, with text and paths drawn over the background and clipped to its
     * shape. The cached background is left unchanged.
     */
    fun getBitmap(context: Context, forEditing: Boolean): Bitmap {
        var dm = DisplayHelper.instance
        if (dm == null) {
            dm = DisplayHelper(context)
            DisplayHelper.instance = dm
        }
        val bgBmp = getBaseBitmap(context, forEditing, true, false)
        val bitmap = bgBmp.copy(Bitmap.Config.ARGB_8888, true)
        val scale = bitmap.width / dm.computeDialogWidth(true).toFloat()
        note.drawText(bitmap)
        note.drawPaths(bitmap, scale)
        maskBg(bitmap, bgBmp)
        return bitmap
    }

    /**
     * The cast fails when strokesView is null, so addToLayout must have run.
     */
    val layoutParams: FrameLayout.LayoutParams
        get() = strokesView?.layoutParams as FrameLayout.LayoutParams

    /**
     * Hit box is the stroke bitmap's size centred on the note's position. A 200-wide bitmap at x
     * 500 accepts 401 to 599. Without a stroke bitmap the answer is false.
     */
    fun isTouching(touchX: Int, touchY: Int, size: Bounds): Boolean {
        val strokeBmp = this.strokeBmp
        if (strokeBmp != null) {
            val pos = note.pos(size)
            if (abs(touchX - pos.x) < strokeBmp.width / 2
                && abs(touchY - pos.y) < strokeBmp.height / 2
            ) return true
        }
        return false
    }

    fun loadBitmap(
        context: Context, forEditing: Boolean, text: Boolean, mutable: Boolean
    ) {
        if (forEditing) {
            // The editing background is always mutable, because drawPhoto draws into it.
            bgBmp = getBaseBitmap(context, forEditing, text, true)
            setBitmap(getStrokeBitmap(context, mutable), bgBmp)
        } else {
            // Outside editing the strokes are flattened onto the background, and bgBmp is left
            // null.
            setBitmap(getBitmap(context, false), null)
        }
    }

    /**
     * FIT_XY stretches to the view bounds and replaces the matrix set by updateLocation.
     */
    fun onNoteAnimation() {
        if (strokesView != null) strokesView!!.scaleType = ImageView.ScaleType.FIT_XY
        if (shadowView != null) shadowView!!.scaleType = ImageView.ScaleType.FIT_XY
    }

    /**
     * Only down, move and up paint, and the return value says whether the event was used.
     * Positions are recorded after painting so the next event measures velocity from here.
     */
    fun onTouch(event: MotionEvent, drawBrush: DrawBrush): Boolean {
        val painted =
            event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_MOVE
        if (painted) {
            paintNote(event, drawBrush)
        }
        touchX = event.x
        touchY = event.y
        return painted
    }

    fun removeFromLayout(layout: FrameLayout) {
        layout.removeView(shadowView)
        layout.removeView(strokesView)
        strokesView = null
        shadowView = null
    }

    /**
     * Copies position, angle, colour and strokes from nv, and shares nv's bitmap objects rather
     * than copying them. Each image file of nv is saved under this note's name; when nv has none,
     * this note's file is removed.
     */
    operator fun set(context: Context, nv: NoteView) {
        note.x = nv.note.x
        note.y = nv.note.y
        note.baseAngle = nv.note.baseAngle
        note.colorIndex = nv.note.colorIndex
        note.strokes.addAll(nv.note.strokes)
        bgBmp = nv.bgBmp
        bgBmpHasText = nv.bgBmpHasText
        strokeBmp = nv.strokeBmp
        var dm = DisplayHelper.instance
        if (dm == null) {
            dm = DisplayHelper(context)
            DisplayHelper.instance = dm
        }
        val width = dm.computeDialogWidth(true)
        var bmp = BitmapLoader.load(
            context, nv.note.filename(Note.ImageType.Legacy), width, true
        )
        if (bmp != null) {
            BitmapLoader.save(
                context, note.filename(Note.ImageType.Legacy), bmp
            )
        } else {
            note.removeBitmapFile(context, note.filename(Note.ImageType.Legacy))
        }
        bmp = BitmapLoader.load(
            context, nv.note.filename(Note.ImageType.Photo), width, true
        )
        if (bmp != null) {
            BitmapLoader.save(
                context, note.filename(Note.ImageType.Photo), bmp
            )
        } else {
            note.removeBitmapFile(context, note.filename(Note.ImageType.Photo))
        }
    }

    /**
     * The shadow resource is decoded once and then reused by every instance through the companion
     * field.
     */
    fun setBitmap(strokeBmp: Bitmap?, bgBmp: Bitmap?) {
        this.strokeBmp = strokeBmp
        this.bgBmp = bgBmp
        if (strokesView != null) strokesView!!.setImageBitmap(strokeBmp)
        if (shadowView != null) {
            shadowView!!.setImageBitmap(
                shadowBitmap ?: BitmapFactory.decodeResource(
                    shadowView!!.resources, R.drawable.note_shadow
                )
                    .also { shadowBitmap = it })
        }
    }

    /**
     * Removes up to the requested number of newest strokes; a count of 5 with 3 strokes removes
     * all three. The stroke bitmap is rebuilt only while a background exists.
     */
    fun undo(context: Context, strokesToRemoveCount: Int) {
        var n = min(strokesToRemoveCount, note.strokes.size)
        if (note.strokes.size > 0) {
            while (n-- > 0) note.strokes.removeAt(note.strokes.size - 1)
            if (bgBmp != null) setBitmap(createStrokeBitmap(context, bgBmp!!), bgBmp)
        }
    }

    /**
     * Focus runs from 0 on the board to 1 centred at editing size. For example, base 200 and
     * scaled 600 at focus 0.5 give a size of 400. The position moves from note.pos toward the
     * parent's centre by the same factor, less half the size and the margin.
     */
    fun updateLocation(context: Context, layout: FrameLayout, focus: Float) {
        var dm = DisplayHelper.instance
        if (dm == null) {
            dm = DisplayHelper(context)
            DisplayHelper.instance = dm
        }
        val scaledSize = dm.computeDialogWidth(true)
        val baseSize = dm.computeDialogWidth(false)
        val margin = FilePaths.lerp(1f, focus, baseSize / 5f, 0.5f).toInt()
        val size = (scaledSize - baseSize) * focus + baseSize
        val parentW = layout.width
        val parentH = layout.height
        val parentSize = Bounds(parentW, parentH)
        val pos = note.pos(parentSize)
        val parentX = pos.x.toFloat()
        val parentY = pos.y.toFloat()
        // Both views get the same params object, so they always share bounds.
        val margins =
            FrameLayout.LayoutParams((size + 2 * margin).toInt(), (size + 2 * margin).toInt()).apply {
                setMargins(
                    ((parentW * 0.5f - parentX) * focus + parentX - size / 2 - margin).toInt(),
                    ((parentH * 0.5f - parentY) * focus + parentY - size / 2 - margin).toInt(),
                    0, 0
                )
            }
        if (strokesView != null) strokesView!!.layoutParams = margins
        if (strokesView != null) strokesView!!.setPadding(margin, margin, margin, margin)
        if (shadowView != null) shadowView!!.layoutParams = margins
        if (shadowView != null) shadowView!!.setPadding(margin, margin, margin, margin)
        // MATRIX scale type is needed for the rotation and scaling from getMatrix to take effect.
        if (strokesView != null) {
            strokesView!!.imageMatrix = getMatrix(strokeBmp, focus, size)
            strokesView!!.adjustViewBounds = true
            strokesView!!.scaleType = ImageView.ScaleType.MATRIX
        }
        if (shadowView != null) {
            shadowView!!.imageMatrix = getMatrix(shadowBitmap, focus, size)
            shadowView!!.adjustViewBounds = true
            shadowView!!.scaleType = ImageView.ScaleType.MATRIX
        }
    }

    companion object {
        private var shadowBitmap: Bitmap? = null
        private val cachedPictures = SparseArray<Bitmap>()

        /**
         * Builds and saves all seven blank notes (-1 transparent, 0..5 tinted) and returns the one
         * for index. An index outside -1..5 leaves bmp null and the !! throws; getNoteColorIndex
         * keeps callers inside that range.
         */
        private fun createDefaultBitmaps(context: Context, index: Int): Bitmap {
            var dm = DisplayHelper.instance
            if (dm == null) {
                dm = DisplayHelper(context)
                DisplayHelper.instance = dm
            }
            val size = dm.computeDialogWidth(true)
            val whiteNote = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(
                    context.resources, R.drawable.note_white
                ), size, size, true
            )
            val transparentNote = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(
                    context.resources, R.drawable.note_transparent
                ), size, size, true
            )
            var bmp: Bitmap? = null
            // -1 is the colourless note, 0..5 the coloured ones
            for (i in -1 until 6) {
                val emptyBitmap = if (i < 0) transparentNote.copy(
                    Bitmap.Config.ARGB_8888, true
                ) else whiteNote.copy(Bitmap.Config.ARGB_8888, true)
                if (i >= 0) {
                    val color = BrushDefaults.colors[i]
                    // MULTIPLY tints the white note by the brush colour.
                    Canvas(emptyBitmap).drawColor(color, PorterDuff.Mode.MULTIPLY)
                }
                Canvas(emptyBitmap).drawBitmap(emptyBitmap, 0f, 0f, null)
                val filename = getEmptyNoteFilename(i)
                try {
                    // Files go to app-private storage. A write failure is only logged, and the
                    // in-memory bitmap is still returned.
                    val fos = context.openFileOutput(filename, Context.MODE_PRIVATE)
                    // getEmptyNoteFilename always ends in "png", so PNG is chosen.
                    val format =
                        if (filename.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    emptyBitmap.compress(format, 100, fos)
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                if (i == index) bmp = emptyBitmap
            }
            return bmp!!
        }

        private fun getEmptyNoteFilename(i: Int): String {
            return "empty_$i.png"
        }

        /**
         * The three photo indices map to -1; any other value outside 0..5 falls back to 0. For
         * example, 7 gives 0 and 3 stays 3.
         */
        private fun getNoteColorIndex(index: Int): Int {
            val noteColorIndex: Int
            when (index) {
                Note.CAPTURED_POLAROID_COLOR_INDEX, Note.EMPTY_ALBUM_PHOTO_COLOR_INDEX, Note.EMPTY_POLAROID_COLOR_INDEX -> noteColorIndex = -1
                else -> noteColorIndex = if (index < 0 || index >= 6) 0 else index
            }
            return noteColorIndex
        }

        /**
         * The board-size cache is checked first, then the saved file, then a generated default.
         * The cache uses the raw index while files use the mapped colour index.
         */
        fun getBlankNoteBitmap(
            index: Int, forEditing: Boolean, mutable: Boolean, context: Context
        ): Bitmap {
            var dm = DisplayHelper.instance
            if (dm == null) {
                dm = DisplayHelper(context)
                DisplayHelper.instance = dm
            }
            val noteSize = dm.computeDialogWidth(forEditing)
            var bmp: Bitmap?
            if (!forEditing) {
                // The cache is keyed by the raw index and holds only the board-view size.
                bmp = cachedPictures[index]
                if (bmp != null) return if (mutable) bmp.copy(
                    Bitmap.Config.ARGB_8888, mutable
                ) else bmp
            }
            val noteIndex = getNoteColorIndex(index)
            bmp = BitmapLoader.load(
                context, getEmptyNoteFilename(noteIndex), noteSize, mutable
            )
            if (bmp == null) bmp = BitmapLoader.scale(
                createDefaultBitmaps(
                    context, noteIndex
                ), noteSize, mutable
            )
            // Stores an immutable copy, so callers that change the returned bitmap cannot alter
            // the cache.
            if (!forEditing) cachedPictures.put(index, bmp.copy(Bitmap.Config.ARGB_8888, false))
            return bmp
        }

        /**
         * Insets the rectangle by fixed fractions of its size: (0,0,1000,1000) gives
         * (49,60,955,790).
         */
        fun getPhotoRect(r: Rect): Rect {
            val left = r.left + r.width() * 0.049f
            val top = r.top + r.height() * 0.060f
            val right = r.left + r.width() * 0.955f
            val bottom = r.top + r.height() * 0.790f
            return Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
        }
    }
}
