/*
 * Shows the boards in a two-column grid and reports the one the user picks to the hosting
 * activity. newInstance stores the current board's id in the arguments, and onCreate reads it
 * back. onCreateView then gives the adapter that board, along with a click listener that calls
 * selectBoard. selectBoard forwards the board only if the activity implements Listener, and then
 * dismisses the dialog either way.
 */
package com.quanevex.postit.board

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanevex.postit.R
import com.quanevex.postit.boards.Boards
import org.koin.android.ext.android.get
import ui.BoardAdapter

/**
 * A dialog fragment listing the boards to select one.
 */
class BoardDialogFragment : DialogFragment() {
    /**
     * Id of the board passed in the "id" argument, or 0 when no arguments were set.
     */
    private var mCurrentId: Int = 0

    /**
     * Listener interface for communication with the host activity
     */
    interface Listener {
        fun onSelectedBoard(board: Board)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read Arguments
        mCurrentId = arguments?.getInt("id") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_board_list, container, false)
        val context = requireContext()
        // The second argument to getInstance is resolved from the Koin container by get().
        val boardRepo = Boards.getInstance(context, get())

        // Set the recyclerView adapter
        val recyclerView = view.findViewById<View>(R.id.boardRecyclerView) as RecyclerView
        // The current board is looked up by mCurrentId so the adapter can mark it among the listed
        // boards.
        recyclerView.adapter = BoardAdapter(
            boardRepo,
            boardRepo.getBoard(mCurrentId),
            BoardItemClickListener(recyclerView, fragment = this, boardRepository = boardRepo),
        )
        recyclerView.layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        return view
    }

    /**
     * Called by BoardItemClickListener. If the hosting activity does not implement Listener, the
     * choice is dropped, but the dialog still closes.
     */
    internal fun selectBoard(board: Board) {
        (activity as? Listener)?.onSelectedBoard(board)
        dismiss()
    }

    companion object {
        /**
         * Create an instance of the BoardDialogFragment and set its arguments
         */
        internal fun newInstance(board: Board): BoardDialogFragment {
            val fragment = BoardDialogFragment()
            val args = Bundle().apply {
                // This key must match the "id" read in onCreate.
                putInt("id", board.id)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
