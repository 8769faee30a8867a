/*
 * Lets the user pick a note color from a grid and hands the chosen index to the hosting activity.
 * newInstance stores the note's colorIndex as the "color" argument, and onCreate reads it into
 * mCurrentIndex. onCreateView builds a ColorAdapter over BrushDefaults.NOTE_COLORS, with the color
 * at that index as the current one. Clicks come back through the anonymous ColorListener into
 * selectColor. selectColor notifies the activity if it implements Listener and then dismisses the
 * dialog.
 */
package com.quanevex.postit.board

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanevex.postit.R
import com.quanevex.postit.note.Note
import ui.ColorAdapter
import ui.ColorListener
import app.di.setup.BrushDefaults

class NoteColorDialogFragment : DialogFragment() {
    /**
     * Index from the "color" argument, or 0 when no arguments were set.
     */
    private var mCurrentIndex: Int = 0

    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCurrentIndex = arguments?.getInt("color") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val colors = BrushDefaults.NOTE_COLORS // Color values
        // Only indexes 0 through 5 are looked up in colors. Any other value, such as 6 or -1,
        // gives null as the current color.
        val currentColor = if (mCurrentIndex in 0 until 6) colors[mCurrentIndex] else null
        val view = layoutInflater.inflate(R.layout.fragment_note_colors, container, false)

        // Set recyclerView with color adapter
        val recyclerView: RecyclerView = view.findViewById(R.id.colorRecyclerView)
        // The grid uses three columns in landscape and two in portrait.
        recyclerView.layoutManager = GridLayoutManager(context, if (isLandscape()) 3 else 2, GridLayoutManager.VERTICAL, false)
        recyclerView.adapter = ColorAdapter(colors, currentColor, object : ColorListener {
            // Always reports the index read from the arguments. It is never changed by a click,
            // because selectColor closes the dialog.
            override val currentColorIndex: Int
                get() = mCurrentIndex

            override fun onClicked(view: View, index: Int) {
                selectColor(index)
            }
        })
        return view
    }

    internal fun selectColor(index: Int) {
        // Dispatch to attached activity if it implements the Listener interface
        (activity as? Listener)?.onSelectedNoteColor(index)
        // Dismisses even when no Listener received the index.
        dismiss()
    }

    interface Listener {
        fun onSelectedNoteColor(index: Int)
    }

    companion object {
        /**
         * Create an instance of this fragment and set its arguments
         */
        internal fun newInstance(note: Note): NoteColorDialogFragment {
            val fragment = NoteColorDialogFragment()
            val args = Bundle().apply {
                // This key must match the "color" read in onCreate.
                putInt("color", note.colorIndex)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
