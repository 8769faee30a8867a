package com.quanevex.postit.board;

import android.view.KeyEvent;
import android.view.View;

import com.google.android.material.internal.ViewUtils;

/**
 * With kind 0, view must be a BoardActivity, whose selected note is updated with flag. Otherwise
 * view must be a View, which takes the focus and shows the keyboard.
 */
public final class AnimationRunnable implements Runnable {

        public final int kind;
        public final KeyEvent.Callback view;
        public final boolean flag;

        public AnimationRunnable(KeyEvent.Callback view, boolean flag, int kind) {
            this.kind = kind;
            this.view = view;
            this.flag = flag;
        }

        @Override
        public final void run() {
            if (kind == 0) AnimateNoteTask.Companion.updateSelectedNote((BoardActivity) view, flag);
            else ViewUtils.requestFocusAndShowKeyboard((View) view);
        }
}
