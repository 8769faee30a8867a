package com.quanevex.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import app.dispatch.ClickTask;

/**
 * Close-app entry; ClickTask has nothing to run for it.
 */
public class CloseAppPreference extends Preference {
    public CloseAppPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        new ClickTask(this, 1).run();
    }
}
