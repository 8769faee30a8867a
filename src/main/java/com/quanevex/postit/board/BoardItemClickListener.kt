package com.quanevex.postit.board

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quanevex.postit.boards.Boards
import ui.OnBoardClickListener

/**
 * Click listener selecting the board at the clicked position of the board grid view
 */
class BoardItemClickListener(
    private val recyclerView: RecyclerView,
    private val fragment: BoardDialogFragment,
    private val boardRepository: Boards
) : OnBoardClickListener {
    override fun onClicked(view: View) {
        // The adapter position is used as the repository index, so the adapter must list boards in
        // repository order.
        val position = recyclerView.getChildAdapterPosition(view)
        fragment.selectBoard(boardRepository[position])
    }
}
