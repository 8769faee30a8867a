/*
 * Dialog click listener that routes each click by kind. Kind 0 passes the click to
 * BoardActivity.invokeConfirmDeleteBoard; any other kind passes it to
 * BoardsActivity.dismissDialog.
 */
package com.quanevex.postit.board;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quanevex.postit.boards.BoardsActivity;

public final class DialogClickDispatcher implements DialogInterface.OnClickListener {

        public final int kind;
        public final Object target;

        public DialogClickDispatcher(Object target, int kind) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The target is cast according to kind, so it must be a BoardActivity for kind 0 and
            // an AlertDialog otherwise, or the cast throws ClassCastException.
            if (kind == 0) BoardActivity.invokeConfirmDeleteBoard((BoardActivity) target, dialog, which);
            else BoardsActivity.dismissDialog((AlertDialog) target, dialog, which);
        }
}
