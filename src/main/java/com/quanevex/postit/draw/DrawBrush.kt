/*
 * Describes a drawing brush by its type, width and colour. From these it derives a palette, a size
 * list and stroke behaviour for each type. It is serialized as Gson fields, as a Parcel, and as
 * binary through data streams. readLegacy loads an older ObjectInputStream form and rescales its
 * width against Bounds.
 */
package com.quanevex.postit.draw

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import app.di.setup.Bounds
import app.di.setup.BrushDefaults
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.ObjectInputStream

data class DrawBrush(
    @SerializedName("type") var type: Int,
    @SerializedName("width") var width: Float,
    @SerializedName("color") var color: Int
) : Parcelable {
    /**
     * A pen can thin down to 30% of its width, so getWidth varies only for pens. Other types
     * always draw at their full width.
     */
    private val minWidth get() = if (type == TYPE_PEN) width * 0.3f else width
    val colors get() = when (type) {
        TYPE_PEN, TYPE_MARKER -> BrushDefaults.penColors
        TYPE_HIGHLIGHTER -> BrushDefaults.highlighterColors
        TYPE_TEXT -> BrushDefaults.textColors
        else -> intArrayOf(Color.WHITE)
    }

    /**
     * Highlighters keep their RGB but take alpha 0x80. For example, 0xFFFFFF00 becomes 0x80FFFF00.
     */
    val drawColor get() = if (type == TYPE_HIGHLIGHTER) (0x80000000.toInt() or (color and 0xffffff)) else color
    val sizes get() = when (type) {
        TYPE_ERASER -> BrushDefaults.eraserSizes
        TYPE_HIGHLIGHTER -> BrushDefaults.highlighterSizes
        TYPE_TEXT -> BrushDefaults.textSizes
        else -> BrushDefaults.penSizes
    }

    val isBezier get() = (type != TYPE_PEN)
    val isErasing get() = (type == TYPE_ERASER)

    /**
     * Hashing width.toBits agrees with equals using compareTo: 0.0 and -0.0 differ, and NaN
     * matches NaN.
     */
    override fun hashCode(): Int = (31 * type + width.toBits()) * 31 + color

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DrawBrush) return false

        if (type != other.type) return false
        if (width.compareTo(other.width) != 0) return false
        return color == other.color
    }

    @Throws(IOException::class)
    internal fun write(dos: DataOutputStream) {
        dos.writeInt(type)
        dos.writeFloat(width)
        // This writes drawColor, and read loads it back into color. A highlighter's colour
        // therefore returns with alpha 0x80, while other types return unchanged.
        dos.writeInt(drawColor)
    }

    /**
     * Interpolates from width at velocity 0 toward minWidth as velocity grows. Pen width 10 with
     * velocity 1 gives 7/2 + 3 = 6.5.
     */
    fun getWidth(velocity: Float): Float = (width - minWidth) / (1f + velocity) + minWidth

    override fun toString(): String = "DrawBrush(type=$type, width=$width, color=$color)"

    override fun describeContents(): Int = 0

    /**
     * The order type, width, color must match Creator.createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeFloat(width)
        dest.writeInt(color)
    }

    companion object {
        const val TYPE_PEN: Int = 0
        const val TYPE_ERASER: Int = 1
        const val TYPE_MARKER: Int = 2
        const val TYPE_HIGHLIGHTER: Int = 3
        const val TYPE_TEXT: Int = 4

        @JvmField
        val CREATOR: Parcelable.Creator<DrawBrush> = Creator()

        @Throws(IOException::class)
        internal fun read(dis: DataInputStream): DrawBrush = DrawBrush(dis.readInt(), dis.readFloat(), dis.readInt())

        @Throws(IOException::class)
        internal fun readLegacy(ois: ObjectInputStream, size: Bounds): DrawBrush {
            val type = ois.readInt()
            val width = ois.readFloat()
            val color = ois.readInt()

            // Old widths are rescaled as width*300/size.value. A width of 6 with a value of 600
            // becomes 3.
            return DrawBrush(type, (width * 300) / size.value, color)
        }
    }

    class Creator : Parcelable.Creator<DrawBrush> {
        override fun createFromParcel(parcel: Parcel): DrawBrush = DrawBrush(parcel.readInt(), parcel.readFloat(), parcel.readInt())
        override fun newArray(size: Int): Array<DrawBrush?> = arrayOfNulls(size)
    }
}
