package com.quanevex.postit.board

import android.view.View
import android.view.animation.Animation

/**
 * Animation listener to disable touching the actions menu.
 * This listener hides the Actions menu after its closing animation is finished.
 */
class CloseActionsMenuListener(private val actionsView: View) : Animation.AnimationListener {
    /**
     * The menu is hidden only once the closing animation ends, so the animation stays visible.
     * Making it unclickable stops the hidden menu from taking touches.
     */
    override fun onAnimationEnd(animation: Animation) {
        actionsView.visibility = View.GONE
        actionsView.isClickable = false
    }

    override fun onAnimationRepeat(animation: Animation) {
        // Ignore
    }

    override fun onAnimationStart(animation: Animation) {
        // Ignore
    }
}
