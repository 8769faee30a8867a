package app.board

import android.app.ProgressDialog

class CompletionNotifier : Runnable {
	val listener: BackgroundImportCallback
	val success: Boolean
	val progressDialog: ProgressDialog

	/**
	 * @param listener To notify
	 * @param success Whether operation was successful
	 * @param progressDialog To hide
	 */
	constructor(
		listener: BackgroundImportCallback, success: Boolean,
		progressDialog: ProgressDialog
	) {
		this.listener = listener
		this.success = success
		this.progressDialog = progressDialog
	}

	/**
	 * Runs on the main looper. The listener gets the result before the progress dialog is
	 * dismissed.
	 */
	override fun run() {
		listener.completed(success)
		progressDialog.dismiss()
	}
}
