/*
 * Shows one blank-note thumbnail per entry of colors, drawn by position index rather than from the
 * color value, and routes clicks through a ColorClickListener bound to that position. The
 * thumbnail is disabled at the listener's current color index. The whole card is disabled at
 * selectedColor, and a null selectedColor leaves every card enabled.
 */
package ui

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.quanevex.postit.R
import com.quanevex.postit.note.NoteView

class ColorAdapter(val colors: IntArray, val selectedColor: Int?, val listener: ColorListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return colors.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val vh = holder as ColorViewHolder

        vh.thumbnail.setImageBitmap(NoteView.getBlankNoteBitmap(position, false, false, vh.itemView.context))

        vh.thumbnail.isEnabled = listener.currentColorIndex != position
        vh.itemView.setOnClickListener(ColorClickListener(this, position))
        vh.itemView.isEnabled = selectedColor == null || selectedColor != position
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val cardView = View.inflate(parent.context, R.layout.color_cardview, null)
        return ColorViewHolder(cardView)
    }
}
