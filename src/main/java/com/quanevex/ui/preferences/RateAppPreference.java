package com.quanevex.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import app.dispatch.ClickTask;

/**
 * Rate entry: a click opens the app's store page, or its web page when no store app is installed.
 */
public class RateAppPreference extends Preference {
    public RateAppPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        new ClickTask(this, 6).run();
    }
}
