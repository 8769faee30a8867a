package app.board

/**
 * Told by BoardNameDialog when the background choice changes (-1: the custom image) and when OK
 * is clicked.
 */
interface BackgroundPickerListener {
	fun onCompleted()

	fun onBackgroundSet(backgroundId: Int)
}
