/*
 * Every preference change, whatever the index, sets result code 200 on the EditPreferences
 * activity and returns true, so the preference stores the new value.
 */
package app.di.setup

import android.preference.Preference
import com.quanevex.postit.EditPreferences

/**
 * Reports a changed preference through the activity result.
 */
class PreferenceChangeListener(val owner: EditPreferences, val index: Int) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(
      preference: Preference?,
      newValue: Any?
    ): Boolean {
        return when (index) {
            0 -> {
                owner.setResult(200)
                true
            }
            else -> {
                owner.setResult(200)
                true
            }
        }
    }
}
