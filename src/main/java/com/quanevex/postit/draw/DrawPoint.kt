/*
 * A stroke point holding x, y and velocity, written and read as three floats in that order, with a
 * helper for the straight-line distance to another point.
 */
package com.quanevex.postit.draw

import android.os.Parcelable
import app.di.setup.Bounds
import com.google.gson.annotations.SerializedName
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ObjectInputStream
import kotlin.math.sqrt
import kotlinx.parcelize.Parcelize

@Parcelize
data class DrawPoint(
    @SerializedName("x") val x: Float,
    @SerializedName("y") val y: Float,
    @SerializedName("velocity") val velocity: Float
) : Parcelable {
    companion object {
        internal fun read(dis: DataInputStream) = DrawPoint(dis.readFloat(), dis.readFloat(), dis.readFloat())

        /**
         * Only y is rescaled, by size.numerator / size.denominator; with 3/4, a stored 0.8 becomes
         * 0.6, while x and velocity are kept as read.
         */
        internal fun readLegacy(ois: ObjectInputStream, size: Bounds): DrawPoint = DrawPoint(
            ois.readFloat(),
            ois.readFloat() * size.numerator / size.denominator,
            ois.readFloat()
        )
    }

    /**
     * The result is in the same units as the coordinates, so callers must scale it themselves.
     */
    internal fun toDistance(p2: DrawPoint): Float = sqrt((p2.x - x) * (p2.x - x) + (p2.y - y) * (p2.y - y))

    internal fun write(dos: DataOutputStream) {
        dos.writeFloat(x)
        dos.writeFloat(y)
        dos.writeFloat(velocity)
    }
}
