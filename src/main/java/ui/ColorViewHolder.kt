/*
 * Holds the thumbnail view of one color card, looked up once from the color_cardview layout.
 */
package ui

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.quanevex.postit.R

class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
}
