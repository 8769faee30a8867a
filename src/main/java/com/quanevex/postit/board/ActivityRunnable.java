/*
 * Runnable that, for kind 0, calls BoardActivity.invokeUpdateEditTextState on the given activity
 * and, for any other kind, calls openMenuIfNoteSelected through a new OpenActionsMenuTask.
 */
package com.quanevex.postit.board;

public final class ActivityRunnable implements Runnable {

        public final int kind;
        public final BoardActivity activity;

        public ActivityRunnable(BoardActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final void run() {
            if (kind == 0) BoardActivity.invokeUpdateEditTextState(activity);
            else new OpenActionsMenuTask(activity).openMenuIfNoteSelected(activity);
        }
}
