/*
 * Preference screen loaded from the settings XML. It attaches a PreferenceChangeListener to the
 * widget background switch and to its alpha setting, and tells the two apart by passing 0 or 1.
 */
package com.quanevex.postit;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.di.setup.PreferenceChangeListener;

public final class EditPreferences extends PreferenceActivity {

    public static final int initialSelection = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // The keys must match entries in the settings resource, because findPreference returns
        // null for an unknown key.
        Preference onOff = this.findPreference("widgetBgUsed");
        onOff.setOnPreferenceChangeListener(new PreferenceChangeListener(this, 0));

        Preference alpha = this.findPreference("widgetBgAlpha");
        alpha.setOnPreferenceChangeListener(new PreferenceChangeListener(this, 1));
    }
}
