/*
 * Looks up the four views of a board card once from the inflated board_cardview layout, so
 * BoardAdapter can bind them without repeated searches.
 */
package ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quanevex.postit.R

class BoardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val thumbnail: ImageView = itemView.findViewById(R.id.board_thumbnail)
    val animThumbnail: ImageView = itemView.findViewById(R.id.anim_thumbnail)
    val nameText: TextView = itemView.findViewById(R.id.name)
    val dateText: TextView = itemView.findViewById(R.id.date)
}
