package paths

/**
 * Names shared between the boards list and the board screen, and the interpolation of the note
 * layout.
 */
object FilePaths {
    /**
     * Transition name of a board's view, e.g. "board7" for board 7, matched by the board screen.
     */
    fun transitionName(id: Int, prefix: String): String {
        return prefix + id
    }

    /**
     * Linear interpolation from start (at position 0) to end (at position span). For example,
     * lerp(1f, 0.5f, 40f, 0f) gives 20.
     */
    fun lerp(span: Float, position: Float, start: Float, end: Float): Float {
        return start + (end - start) * position / span
    }
}
