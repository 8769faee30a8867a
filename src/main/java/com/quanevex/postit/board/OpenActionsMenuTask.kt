package com.quanevex.postit.board

import java.util.TimerTask

/**
 * Timer task to open the actions menu of a touched note after the long press is detected
 */
class OpenActionsMenuTask(private val activity: BoardActivity) : TimerTask() {
    /**
     * Open the Actions menu if the SelectedNote isn't null.
     */
    fun openMenuIfNoteSelected(activity: BoardActivity) {
        // The note may be deselected before the long press fires. The menu opens only if a note is
        // still selected.
        activity.mSelectedNote?.apply {
            activity.openActionsMenu()
        }
    }

    override fun run() {
        // The menu is opened on the handler's thread, and the task clears mTimer as a one-shot.
        activity.mHandler.post { openMenuIfNoteSelected(activity) }
        activity.mTimer = null
    }
}
