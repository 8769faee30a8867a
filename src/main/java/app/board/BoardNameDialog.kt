/*
 * Builds and shows the dialog that edits a board's name and background. The name field starts with
 * the current name and the cursor at its end. A one-element selection array is shared with
 * BackgroundSelectListener so that spinner callbacks can be compared with the position already
 * shown. OK stores the name and notifies the listener, and the keyboard is shown when the dialog
 * appears and hidden when it closes.
 */
package app.board

import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.quanevex.postit.AdActivity
import com.quanevex.postit.R
import com.quanevex.postit.board.Board

object BoardNameDialog {
	/**
	 * @param activity Host activity
	 * @param title Dialog title
	 * @param listener Notified when the background changes and after clicking "OK"
	 */
	fun show(activity: AdActivity, title: Int, listener: BackgroundPickerListener, board: Board) {
		val inflater = activity.layoutInflater
		val v = inflater.inflate(R.layout.board_properties_entry, null)

		val nameEdit = v.findViewById<EditText>(R.id.nameEdit)
		nameEdit.setText(board.name)
		nameEdit.setSelection(nameEdit.text.length)

		val themeNamesList = activity.resources.getStringArray(R.array.themes)
		// Only the length of this array is used. Its final entry is the custom background.
		val lastIndex = themeNamesList.size - 1

		// Default with theme index
		val selection = intArrayOf(if (board.backgroundId < 0) lastIndex else board.backgroundId)

		val spinner = v.findViewById<Spinner>(R.id.backgroundSp)

		val spinnerAdapter =
			ArrayAdapter.createFromResource(
				activity, R.array.theme_names,
				android.R.layout.simple_spinner_dropdown_item
			)

		spinner.adapter = spinnerAdapter
		// The spinner's position is set before its listener is attached.
		spinner.setSelection(selection[0]) // Current background
		spinner.onItemSelectedListener = BackgroundSelectListener(selection, listener, lastIndex)

		val dlg = AlertDialog.Builder(activity).setTitle(title)
			.setPositiveButton(android.R.string.ok, RenameClickListener(board, nameEdit, listener))
			.setNegativeButton(android.R.string.cancel, null)
			.setView(v).create()

		dlg.setOnShowListener(ShowKeyboardListener(activity, nameEdit))
		dlg.setOnDismissListener(HideKeyboardListener(activity, nameEdit))
		dlg.show()
	}
}
