package app.board

/**
 * Told on the main thread whether CustomBackgroundSaver stored the picked image.
 */
interface BackgroundImportCallback {
	fun completed(succeeded: Boolean)
}
