package ui

/**
 * Told when a board tile is swiped away or dragged to a new place.
 */
interface BoardItemListener {
    fun deleteBoard(position: Int)

    fun moved(from: Int, to: Int)
}
