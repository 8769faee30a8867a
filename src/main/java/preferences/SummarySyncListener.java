/*
 * Change listener that copies the summary of the stored list preference onto the changed
 * preference.
 */
package preferences;

import androidx.preference.Preference;

import com.quanevex.ui.preferences.ListPreferenceShowSummary;

public final class SummarySyncListener implements Preference.OnPreferenceChangeListener {
    public final ListPreferenceShowSummary listPreference;

    public SummarySyncListener(ListPreferenceShowSummary preference) {
        this.listPreference = preference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(listPreference.getSummary());
        // Returning true accepts the change, so the new value is kept.
        return true;
    }
}
