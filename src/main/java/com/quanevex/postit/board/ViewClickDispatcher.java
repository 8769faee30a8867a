package com.quanevex.postit.board;

import android.view.View;

import com.quanevex.postit.note.NoteView;
import com.google.android.material.snackbar.Snackbar;

/**
 * With kind 0, target must be a BoardActivity and argument a NoteView, and the click (the Undo of
 * a removed note) puts that note back. Otherwise target must be a Snackbar and argument a View.OnClickListener.
 */
public final class ViewClickDispatcher implements View.OnClickListener {

        public final int kind;
        public final Object target;
        public final Object argument;

        public ViewClickDispatcher(int kind, Object target, Object argument) {
            this.kind = kind;
            this.target = target;
            this.argument = argument;
        }

        @Override
        public final void onClick(View v) {
            if (kind == 0) BoardActivity.invokeRemoveUserNoteClick((BoardActivity) target, (NoteView) argument, v);
            else { ((View.OnClickListener) argument).onClick(v); ((Snackbar) target).dismiss(); }
        }
}
