package app.board

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import android.widget.EditText
import com.quanevex.postit.board.Board

class RenameClickListener : OnClickListener {
	val board: Board
	val listener: BackgroundPickerListener
	val nameEdit: EditText

	/**
	 * @param board Board to rename
	 * @param listener To notify
	 * @param nameEdit EditText to read the name from
	 */
	constructor(board: Board, nameEdit: EditText, listener: BackgroundPickerListener) {
		this.board = board
		this.nameEdit = nameEdit
		this.listener = listener
	}

	override fun onClick(dialog: DialogInterface, which: Int) {
		// The name is stored before notifying, so onCompleted already sees it. The text is used as
		// typed, even when empty.
		this.board.name = this.nameEdit.text.toString()
		this.listener.onCompleted()
		dialog.dismiss()
	}
}
