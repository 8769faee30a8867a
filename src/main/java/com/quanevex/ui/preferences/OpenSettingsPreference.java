/*
 * A settings entry whose click is passed to ClickTask with code 5. Each preference entry of this
 * kind passes its own code through the same dispatch.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import app.dispatch.ClickTask;

/**
 * Open-settings entry; ClickTask has nothing to run for it.
 */
public class OpenSettingsPreference extends Preference {
    public OpenSettingsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        new ClickTask(this, 5).run();
    }
}
