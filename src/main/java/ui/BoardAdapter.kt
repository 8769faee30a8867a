/*
 * Binds each board of a Boards list to a card showing a thumbnail, its name and a relative time
 * since its last change. A thumbnail comes from the shared bitmapCache first, then from the saved
 * snapshot file, and otherwise is rendered and saved by BoardRenderer. Transition names built from
 * the board id let shared-element transitions pair these views with the same board on another
 * screen. Clicks go to the callback, and the current board's card is disabled.
 */
package ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.quanevex.postit.R
import com.quanevex.postit.board.Board
import com.quanevex.postit.boards.Boards

import paths.FilePaths
import app.board.BoardRenderer

import java.io.File
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

class BoardAdapter(
    val mBoards: Boards,
    val currentBoard: Board?,
    val callback: OnBoardClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Highest position already faded in; starting at the board count means the cards present at
     * construction never animate.
     */
    var lastPosition = mBoards.size

    companion object {
        // Thumbnails handed over by other screens; each one is shown once and then dropped.
        val bitmapCache = HashMap<Int, Bitmap>()
    }

    override fun getItemCount(): Int {
        return mBoards.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as BoardViewHolder
        val board = mBoards[position]

        ViewCompat.setTransitionName(vh.thumbnail, FilePaths.transitionName(board.id, "board"))
        ViewCompat.setTransitionName(vh.animThumbnail, FilePaths.transitionName(board.id, "board_anim"))
        ViewCompat.setTransitionName(vh.nameText, FilePaths.transitionName(board.id, "sizeName"))

        val cachedBitmap = bitmapCache[board.id]
        if (cachedBitmap != null) {
            vh.thumbnail.setImageBitmap(cachedBitmap)
            // Removing the entry makes later binds of this board use the snapshot file instead.
            bitmapCache.remove(board.id)
        } else {
            val snapPath = vh.thumbnail.context.let { BoardRenderer.getSnapUri(it, board.id) }
            val snapFile = File(snapPath.toString())
            if (!snapFile.exists()) {
                val context = vh.thumbnail.context
                // Notes are loaded before rendering so the new snapshot shows them.
                board.readNotes(context)
                val bitmap = BoardRenderer.saveSnapshot(context, board.getBackgroundBitmap(context), board)
                if (bitmap != null) {
                    vh.thumbnail.setImageBitmap(bitmap)
                }
            } else {
                vh.thumbnail.setImageBitmap(BitmapFactory.decodeFile(snapPath.toString()))
            }
        }
        // The animated copy shows the same drawable as the thumbnail.
        vh.animThumbnail.setImageDrawable(vh.thumbnail.drawable)

        vh.nameText.text = board.name
        // A board with no lastChanged counts as changed now and shows "Now", while a time of
        // exactly 0 shows no label.
        val notesDate: Date = board.lastChanged ?: Date(System.currentTimeMillis())
        val difference = if (notesDate.time == 0L) "" else {
            val now = System.currentTimeMillis()
            when {
                now < notesDate.time + 60 * 1000L -> {
                    "Now"
                }
                now < (notesDate.time + 5 * 60 * 1000L) -> {
                    "Few minutes ago"
                }
                now < (notesDate.time + 60 * 60 * 1000L) -> {
                    "Less than an hour ago"
                }
                now < (notesDate.time + 3 * 60 * 60 * 1000L) -> {
                    "Few hours ago"
                }
                else -> {
                    // Compare calendar days in the local time zone, not elapsed time
                    val zone = TimeZone.getDefault()
                    // Shifting both times by the zone offset before dividing gives local day
                    // numbers; for example, a change at 23:00 viewed at 09:00 the next day is 10
                    // hours, past the three-hour case, and the day numbers differ by 1, giving
                    // "Yesterday".
                    val days = (now + zone.getOffset(now)) / (24 * 60 * 60 * 1000L) -
                        (notesDate.time + zone.getOffset(notesDate.time)) / (24 * 60 * 60 * 1000L)
                    if (days == 0L) {
                        "Today"
                    } else if (days == 1L) {
                        "Yesterday"
                    } else {
                        "$days days ago"
                    }
                }
            }
        }
            vh.dateText.text = difference

        vh.itemView.setOnClickListener {
            callback.onClicked(vh.itemView)
        }

        // Identity check: only the exact Board object passed as currentBoard is disabled.
        vh.itemView.isEnabled = currentBoard !== board

        val itemView = vh.itemView
        // Each position fades in at most once, when it first appears beyond the furthest one shown
        // so far.
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(itemView.context, android.R.anim.fade_in)
            itemView.startAnimation(animation)
            lastPosition = position
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cardView = View.inflate(parent.context, R.layout.board_cardview, null)
        return BoardViewHolder(cardView)
    }
}
