package com.quanevex.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import app.dispatch.ClickTask;

/**
 * Help entry: a click opens HelpPagerActivity over the help pages in assets/help.
 */
public class HtmlHelpPreference extends Preference {
    public HtmlHelpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        new ClickTask(this, 3).run();
    }
}
