package com.quanevex.postit.board

import java.util.TimerTask
import kotlin.math.max
import kotlin.math.min

/**
 * Timer tasks to animate decreasing or increasing the size of the note when selecting or deselecting it
 */
class AnimateNoteTask(private val activity: BoardActivity) : TimerTask() {
    companion object {
        /**
         * Updates the selected note to the animated current scale.
         * Executes the completion callback if the target scale has been reached.
         */
        fun updateSelectedNote(activity: BoardActivity, isCompleted: Boolean) {
            // With no selected note, nothing is moved and the completion callback is skipped.
            activity.mSelectedNote?.let {
                it.updateLocation(
                    activity,
                    activity.mBoardLayout!!,
                    activity.mAnimInterpolator.getInterpolation(activity.mScale)
                )
                if (isCompleted) {
                    activity.onNoteAnimationEnd()
                }
            }
        }
    }

    /**
     * Steps the scale toward the target by mAnimSpeed, clamped so it never overshoots. For
     * example, 1.0 toward 0.9 at 0.04 goes 0.96, 0.92, 0.9.
     */
    override fun run() {
        // Decrease or increase the scale according to the speed
        activity.mScale = if (activity.mScale > activity.mTargetScale) {
            max(activity.mTargetScale, activity.mScale - activity.mAnimSpeed)
        } else {
            min(activity.mTargetScale, activity.mScale + activity.mAnimSpeed)
        }
        val isCompleted = (activity.mScale == activity.mTargetScale)
        // Reaching the target cancels the timer from inside its own task.
        if (isCompleted) {
            activity.mAnimTimer?.cancel()
            activity.mAnimTimer = null
        }
        // This runs on the timer thread, so the view update is posted to the handler.
        activity.mHandler.post { updateSelectedNote(activity, isCompleted) }
    }
}
