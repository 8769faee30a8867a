package com.quanevex.postit.board;

import functions.Producer;

/**
 * kind 0 produces the size-point bitmap for the activity. Any other value produces the size-text
 * bitmap.
 */
public final class ActivitySupplier implements Producer {

        public final int kind;
        public final BoardActivity activity;

        public ActivitySupplier(BoardActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            if (kind == 0) return BoardActivity.createSizePointBitmap(activity);
            else return BoardActivity.createSizeTextBitmap(activity);
        }
}
