package app.board

import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnShowListener
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.quanevex.postit.AdActivity

class ShowKeyboardListener : OnShowListener {
	val activity: AdActivity
	val input: EditText

	/**
	 * @param activity Activity providing the input method service
	 * @param editText Input to show the keyboard for
	 */
	constructor(activity: AdActivity, editText: EditText) {
		this.activity = activity
		this.input = editText
	}

	override fun onShow(dialog: DialogInterface) {
		val inputMgr =
			activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		// Runs once the dialog is on screen. SHOW_IMPLICIT is only a request, and the system may
		// decline it.
		inputMgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
	}
}
