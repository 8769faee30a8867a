/*
 * Kotlin Function0 that, on each invoke, returns the result of a BoardActivity static factory for
 * the held activity: createSizePointBitmap for kind 0 and createSizeTextBitmap for any other kind.
 */
package com.quanevex.postit.board;

import kotlin.jvm.functions.Function0;

public final class ActivitySupplier implements Function0<Object> {

        public final int kind;
        public final BoardActivity activity;

        public ActivitySupplier(BoardActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final Object invoke() {
            // Every kind other than 0 falls through to the text variant.
            if (kind == 0) return BoardActivity.createSizePointBitmap(activity);
            else return BoardActivity.createSizeTextBitmap(activity);
        }
}
