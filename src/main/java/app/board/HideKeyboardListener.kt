package app.board

import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnDismissListener
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.quanevex.postit.AdActivity

class HideKeyboardListener : OnDismissListener {
	val activity: AdActivity
	val editText: EditText

	/**
	 * @param activity Activity providing the input method service
	 * @param editText Input to hide the keyboard for
	 */
	constructor(activity: AdActivity, editText: EditText) {
		this.activity = activity
		this.editText = editText
	}

	override fun onDismiss(dialog: DialogInterface) {
		val inputMgr =
			activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		// Closes the keyboard opened on show, using the input's window token. Flag 0 hides it
		// however it was opened.
		inputMgr.hideSoftInputFromWindow(editText.windowToken, 0)
	}
}
