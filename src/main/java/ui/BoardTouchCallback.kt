/*
 * Lets board cards be dragged in any direction to reorder and swiped left or right to delete. A
 * drag moves the board in the adapter's list, notifies the adapter, then reports both positions to
 * the listener. A swipe only reports the position, leaving removal to the listener.
 */
package ui

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import java.util.Collections

class BoardTouchCallback(val mBoardAdapter: BoardAdapter, val listener: BoardItemListener)
    : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val fromPosition = viewHolder.adapterPosition
        val toPosition = target.adapterPosition

        val list = mBoardAdapter.mBoards
        // Adjacent swaps shift the item one step at a time, so moving from 1 to 4 swaps (1,2),
        // (2,3) and (3,4), and the boards at 2 to 4 each move up one.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(list, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(list, i, i - 1)
            }
        }

        mBoardAdapter.notifyItemMoved(fromPosition, toPosition)

        listener.moved(fromPosition, toPosition)

        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.deleteBoard(viewHolder.adapterPosition)
    }
}
