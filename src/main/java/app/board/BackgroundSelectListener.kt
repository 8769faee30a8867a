/*
 * Reacts to the background spinner in the board dialog, keeping the last chosen position in a
 * one-element array shared with its creator.
 */
package app.board

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener

class BackgroundSelectListener : OnItemSelectedListener {
	val selection: IntArray
	val listener: BackgroundPickerListener
	val lastIndex: Int

	/**
	 * @param selection Selected position holder
	 * @param listener To notify
	 * @param lastIndex Position of the custom background
	 */
	constructor(selection: IntArray, listener: BackgroundPickerListener, lastIndex: Int) {
		this.selection = selection
		this.listener = listener
		this.lastIndex = lastIndex
	}

	override fun onItemSelected(
		parent: AdapterView<*>, view: View, position: Int, id: Long
	) {
		// A callback that repeats the stored position notifies nothing. If the spinner has 5
		// entries, lastIndex is 4, and picking entry 4 reports -1 for the custom background.
		if (position != selection[0]) {
			val notifyTo = if (position == lastIndex) -1 else position
			listener.onBackgroundSet(notifyTo)
		}
		// Updated even when nothing was reported, so the next callback compares against the
		// current position.
		selection[0] = position
	}

	override fun onNothingSelected(parent: AdapterView<*>) {}
}
