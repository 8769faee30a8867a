/*
 * Shows the chosen entry's label as the summary of a list setting, read fresh from getEntry() on
 * each request; value changes go through a SummarySyncListener built on this preference.
 */
package com.quanevex.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import preferences.SummarySyncListener;

/**
 * A list preference whose summary is the chosen entry.
 */
public class ListPreferenceShowSummary extends ListPreference {
    public ListPreferenceShowSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(new SummarySyncListener(this));
    }

    @Override
    public CharSequence getSummary() {
        // getEntry() is null when the stored value matches no entry, and the summary is then
        // empty.
        return getEntry();
    }
}
