/*
 * Keeps one note's saved state (id, position, tilt, color index, strokes, text and text brush) and
 * draws it into bitmaps. getBaseBitmap builds the background: a saved legacy image if one exists,
 * otherwise a blank note, with the stored photo cropped onto it for photo notes. drawPaths and
 * drawText then paint strokes and text on top, using paints shared by all notes in the companion
 * object. write and read use a versioned DataStream format, while readLegacy reads the older
 * object-stream layout. Image files are named from boardId, id and ImageType, so savePhoto,
 * getBaseBitmap and remove all find the same files.
 */
package com.quanevex.postit.note

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import app.di.setup.Bounds
import app.di.setup.BrushDefaults
import app.di.setup.DisplayHelper

import com.quanevex.postit.R
import com.quanevex.postit.draw.DrawBrush
import com.quanevex.postit.draw.DrawPath

import util.BitmapLoader

import com.google.gson.annotations.SerializedName

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.ObjectInputStream

class Note(boardId: Int, id: Int) {
    @field:SerializedName("boardId")
    val boardId = boardId

    @field:SerializedName("id")
    var id = id

    @field:SerializedName("angle")
    var baseAngle = 0f

    /**
     * Serialized as "type". Negative values mark photo notes (see isPhoto); other values pick the
     * blank note background.
     */
    @field:SerializedName("type")
    var colorIndex = 0

    /**
     * Stored independent of resolution: pos multiplies by Bounds scale, and readLegacy divides by
     * it.
     */
    @field:SerializedName("x")
    var x = 0f

    @field:SerializedName("y")
    var y = 0f

    @field:SerializedName("strokes")
    val strokes = ArrayList<DrawPath>()

    @field:SerializedName("text")
    var text = ""

    @field:SerializedName("textBrush")
    var textBrush = DrawBrush(
        DrawBrush.TYPE_TEXT,
        BrushDefaults.textSizes[2],
        BrushDefaults.textColors[0]
    )

    /**
     * StaticLayout wraps the text to width. save, translate and restore place the layout at (x, y)
     * without leaving the translation on the caller's canvas.
     */
    private fun drawMultilineText(
            canvas: Canvas, text: CharSequence, x: Float, y: Float, width: Int,
            paint: TextPaint, align: Layout.Alignment? = Layout.Alignment.ALIGN_NORMAL,
            spacingMult: Float = 1F, spacingExtra: Float = 0F
    ) {
        val textLayout: Layout = StaticLayout(text, paint, width, align, spacingMult, spacingExtra, false)

        canvas.save()
        canvas.translate(x, y)
        textLayout.draw(canvas)
        canvas.restore()
    }

    // Maps a brush type to the paint used to draw it
    private fun getPaint(type: Int): Paint? {
        // The eraser maps to the paint at index 3. Any unknown type gives null, and callers
        // then skip the path.
        return when (type) {
            DrawBrush.TYPE_PEN -> mPaints[0]
            DrawBrush.TYPE_ERASER -> mPaints[3]
            DrawBrush.TYPE_MARKER -> mPaints[1]
            DrawBrush.TYPE_HIGHLIGHTER -> mPaints[2]
            else -> null
        }
    }

    /**
     * Reads the old stream layout, where position was stored as integer pixels. For example, a
     * stored x of 300 with scaleX 2 becomes 150. With a size of 0 or less the loop adds no
     * strokes.
     */
    @Throws(IOException::class)
    private fun readLegacy(stream: ObjectInputStream, hasStrokes: Boolean, originalRes: Bounds) {
        id = stream.readInt()
        x = stream.readInt().toFloat() / originalRes.scaleX
        y = stream.readInt().toFloat() / originalRes.scaleY
        colorIndex = stream.readInt()
        baseAngle = stream.readFloat()
        strokes.clear()
        if (hasStrokes) {
            val size = stream.readInt()
            for (i in 1..size) {
                strokes.add(DrawPath.readLegacy(stream, originalRes))
            }
        }
    }

    /**
     * Undo is possible whenever at least one stroke exists.
     */
    fun canUndo(): Boolean {
        return strokes.size > 0
    }

    /**
     * Uses a fresh Canvas on each call, so the scale never builds up between calls. A brush type
     * with no paint draws nothing.
     */
    fun drawPath(path: DrawPath, bmp: Bitmap, offset: Int, scale: Float = 1f) {
        val canvas = Canvas(bmp)
        canvas.scale(scale, scale)
        val paint = getPaint(path.brush.type)
        paint?.run {
            path.draw(canvas, paint, offset, scale)
        }
    }

    /**
     * Draws strokes in list order, so later strokes cover earlier ones and an eraser stroke clears
     * whatever was drawn before it.
     */
    fun drawPaths(bmp: Bitmap, scale: Float = 1f) {
        val canvas = Canvas(bmp)
        canvas.scale(scale, scale)
        for (path in strokes) {
            val paint = getPaint(path.brush.type)
            paint?.run {
                path.draw(canvas, paint, 0, scale)
            }
        }
    }

    /**
     * Center-crops the photo to the aspect ratio of the photo area, then stretches the photo_fg
     * frame over the same area. Example: a 400x300 photo into a 200x200 area gives 200*300 <
     * 200*400, so width = 200*300/200 = 300 and left = 50, and the source rect is 50..350 by
     * 0..300.
     */
    fun drawPhotoBitmap(context: Context, bmp: Bitmap, photo: Bitmap) {
        val overlayBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.photo_fg)
        val paint = Paint()
        paint.isFilterBitmap = true
        val canvas = Canvas(bmp)
        val destRect = NoteView.getPhotoRect(Rect(0, 0, bmp.width, bmp.height))
        val w = photo.width
        val h = photo.height
        val destWidth = destRect.width()
        val destHeight = destRect.height()
        var left = 0
        var top = 0
        var width = w
        var height = h
        if (destWidth * h < destHeight * w) {
            // Side cuts
            width = destWidth * h / destHeight
            left = (w - width) / 2
        } else {
            // Top/bottom cuts
            height = destHeight * w / destWidth
            top = (h - height) / 2
        }
        canvas.drawBitmap(photo, Rect(left, top, left + width, top + height), destRect, null)
        canvas.drawBitmap(overlayBitmap, Rect(0, 0, overlayBitmap.width, overlayBitmap.height), destRect, paint)
    }

    /**
     * Text size scales with bitmap height. A height of 210 gives sp = 20, and a brush width of 14
     * then gives a text size of 20. Padding is 5% of the width on the left and top, and the wrap
     * width takes padding off both sides.
     */
    fun drawText(bmp: Bitmap) {
        val canvas = Canvas(bmp)
        val tf = Typeface.DEFAULT
        val tmpPaint = TextPaint()
        val sp = canvas.height / 10.5f
        tmpPaint.textSize = sp * textBrush.width / 14
        tmpPaint.color = textBrush.color
        tmpPaint.textAlign = Paint.Align.LEFT
        tmpPaint.typeface = tf
        tmpPaint.style = Paint.Style.FILL

        val pad = canvas.width * 0.05f
        drawMultilineText(
            canvas, text, pad, pad,
            canvas.width - pad.toInt() * 2, tmpPaint
        )
    }

    fun filename(imageType: ImageType): String {
        return getImageFileName(boardId, id, imageType)
    }

    /**
     * Tilt depends on horizontal position. Example: x = 0.5 gives 5 - 5 = 0 plus baseAngle.
     */
    fun getAngle(): Float {
        return x * 10 - 5 + baseAngle
    }

    /**
     * A saved legacy image wins over everything else. For photo notes the background is asked for
     * mutable because drawPhotoBitmap draws into it through a Canvas. If the photo file fails to
     * load, the blank background is returned alone.
     */
    fun getBaseBitmap(context: Context, highQuality: Boolean, mutable: Boolean): Bitmap {
        val displayHelper = DisplayHelper.getInstance(context)
        val targetWidth = displayHelper.computeDialogWidth(highQuality)

        // Support legacy notes
        var bitmap: Bitmap? = BitmapLoader.load(context, filename(ImageType.Legacy), targetWidth, mutable)
        if (bitmap != null) {
            return bitmap
        }

        // Get background image
        bitmap = NoteView.getBlankNoteBitmap(
            colorIndex, highQuality,
            if (colorIndex < 0) true else mutable,
            context
        )

        // Overlay photo if exists
        if (isPhoto) {
            // Get photo bitmap to display
            val photoBitmap: Bitmap? = BitmapLoader.load(context, filename(ImageType.Photo), targetWidth, false)
            if (photoBitmap != null) {
                drawPhotoBitmap(context, bitmap, photoBitmap)
            }
        }

        return bitmap
    }

    /**
     * True for all three negative constants: empty polaroid, captured polaroid and empty album
     * photo.
     */
    val isPhoto: Boolean
        get() = colorIndex < 0

    /**
     * Converts the stored coordinates to pixels for the given resolution, truncating toward zero.
     */
    fun pos(resolution: Bounds): Point {
        return Point((x * resolution.scaleX).toInt(), (y * resolution.scaleY).toInt())
    }

    /**
     * The first int is either the VERSION1 marker or, in the older format, the id itself. Values
     * above VERSION1 are rejected. Older data has no text fields, so text and textBrush keep their
     * current values.
     */
    @Throws(IOException::class)
    fun read(dis: DataInputStream) {
        val version = dis.readInt()
        id = version
        if (version == VERSION1) {
            id = dis.readInt()
        } else if (version > VERSION1) {
            throw IllegalArgumentException("Unsupported format")
        }
        x = dis.readFloat()
        y = dis.readFloat()
        colorIndex = dis.readInt()
        baseAngle = dis.readFloat()
        strokes.clear()
        for (i in 1..dis.readInt()) {
            strokes.add(DrawPath.read(dis))
        }
        if (version >= VERSION1) {
            text = dis.readUTF()
            textBrush = DrawBrush.read(dis)
        }
    }

    /**
     * Removes the note's image files
     */
    fun remove(context: Context) {
        removeBitmapFile(context, filename(ImageType.Photo))
        removeBitmapFile(context, filename(ImageType.Legacy))
    }

    fun removeBitmapFile(context: Context, filename: String) {
        context.deleteFile(filename)
    }

    /**
     * Scales down when either side exceeds targetWidth. It first halves the image if the target is
     * under half the width, then scales to exactly targetWidth wide while keeping the aspect
     * ratio. Example: 4000x3000 with a target of 1000 gives 2000x1500, then 1000x750.
     */
    fun savePhoto(context: Context, photo: Bitmap) {
        var bitmap = photo
        // Resize bitmap to match 'photo card' resolution
        val displayHelper = DisplayHelper.getInstance(context)
        val targetWidth = displayHelper.computeDialogWidth(true)
        if (bitmap.width > targetWidth || bitmap.height > targetWidth) {
            if (targetWidth < bitmap.width / 2) {
                // Scale by half
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    bitmap.width / 2, bitmap.height / 2, true
                )
            }
            if (targetWidth != bitmap.width) {
                bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    targetWidth, bitmap.height * targetWidth / bitmap.width, true
                )
            }
        }

        // Save to file
        val file = filename(ImageType.Photo)
        BitmapLoader.save(context, file, bitmap)
    }

    /**
     * Field order must match read exactly. This always writes the VERSION1 format, with the marker
     * first.
     */
    @Throws(IOException::class)
    fun write(dos: DataOutputStream) {
        dos.writeInt(VERSION1)
        dos.writeInt(id)
        dos.writeFloat(x)
        dos.writeFloat(y)
        dos.writeInt(colorIndex)
        dos.writeFloat(baseAngle)
        dos.writeInt(strokes.size)
        for (path in strokes) {
            path.write(dos)
        }
        dos.writeUTF(text)
        textBrush.write(dos)
    }

    /**
     * prefix and postfix build the file name in getImageFileName.
     */
    enum class ImageType(val prefix: String, val postfix: String, val id: Int) {
        Photo("photo", ".jpg", 0),
        Legacy("note", ".png", 1)
    }

    companion object {
        /**
         * Note is captured polaroid
         */
        const val CAPTURED_POLAROID_COLOR_INDEX = -2

        const val EMPTY_ALBUM_PHOTO_COLOR_INDEX = -3
        const val EMPTY_POLAROID_COLOR_INDEX = -1

        // Format marker written before the id; older data starts directly with the id
        // and has no text or text brush.
        const val VERSION1 = 0x70000001
        /**
         * Shared by every Note and filled once in init. Index 0 is the pen, 1 the marker, 2 the
         * highlighter and 3 the eraser, matching getPaint.
         */
        private val mPaints: Array<Paint?> = arrayOfNulls(4)
        /**
         * Example: boardId 3, id 7, Photo gives "photo3-7.jpg". Board 0 omits the board part,
         * giving "photo7.jpg".
         */
        fun getImageFileName(boardId: Int, id: Int, type: ImageType): String {
            val prefix = if (boardId == 0) "" else boardId.toString() + "-"
            return type.prefix + prefix + id + type.postfix
        }

        /**
         * The id of -1 is replaced by read.
         */
        @Throws(IOException::class)
        fun read(boardId: Int, dis: DataInputStream): Note {
            val note = Note(boardId, -1)
            note.read(dis)
            return note
        }

        @Throws(IOException::class)
        fun readLegacy(
            boardId: Int,
            ois: ObjectInputStream,
            hasStrokes: Boolean,
            resolution: Bounds
        ): Note {
            val note = Note(boardId, -1)
            note.readLegacy(ois, hasStrokes, resolution)
            return note
        }

        /**
         * SRC replaces destination pixels, alpha included, for pen and marker. SRC_OVER lets the
         * highlighter blend over what is below. CLEAR makes eraser pixels fully transparent.
         */
        init {
            var paint: Paint
            paint = Paint()
            paint.isAntiAlias = true
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.style = Paint.Style.FILL
            mPaints[0] = paint

            paint = Paint()
            paint.isAntiAlias = true
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.style = Paint.Style.STROKE
            mPaints[1] = paint

            paint = Paint()
            paint.isAntiAlias = true
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            paint.strokeCap = Paint.Cap.SQUARE
            paint.strokeJoin = Paint.Join.BEVEL
            paint.style = Paint.Style.STROKE
            mPaints[2] = paint

            // Eraser - draws the transparent part
            paint = Paint()
            paint.isAntiAlias = true
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            paint.strokeCap = Paint.Cap.SQUARE
            paint.strokeJoin = Paint.Join.BEVEL
            paint.style = Paint.Style.STROKE
            mPaints[3] = paint
        }
    }
}
