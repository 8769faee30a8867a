package ui

import android.view.View

/**
 * Told which board tile was tapped.
 */
interface OnBoardClickListener {
    fun onClicked(view: View)
}
