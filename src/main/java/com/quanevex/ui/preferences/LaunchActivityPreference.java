package com.quanevex.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import app.dispatch.ClickTask;

/**
 * A click starts the activity named by activityClassName; ClickTask shows a toast when the class
 * is unknown or the start fails.
 */
public class LaunchActivityPreference extends Preference {
    /**
     * Fully qualified class name, read from the unprefixed "activityClassName" attribute of the
     * preference XML.
     */
    public String activityClassName;

    public LaunchActivityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            activityClassName = attrs.getAttributeValue(null, "activityClassName");
        }
    }

    @Override
    protected void onClick() {
        new ClickTask(this, 4).run();
    }
}
