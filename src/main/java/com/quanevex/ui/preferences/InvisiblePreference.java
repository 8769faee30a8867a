package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * A preference that hides itself when it is attached to a screen while canHide() is true.
 */
public abstract class InvisiblePreference extends Preference {
    public InvisiblePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when the preference has nothing to offer and may be left off the screen.
     */
    public abstract boolean canHide();

    @Override
    public void onAttached() {
        super.onAttached();
        if (canHide()) {
            setVisible(false);
        }
    }
}
