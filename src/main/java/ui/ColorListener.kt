package ui

import android.view.View

/**
 * Host of a ColorAdapter: the index of the current colour and the clicked one.
 */
interface ColorListener {
    val currentColorIndex: Int

    fun onClicked(view: View, index: Int)
}
