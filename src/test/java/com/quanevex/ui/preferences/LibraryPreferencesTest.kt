/*
 * Robolectric tests for two preference classes the screen's own list does not contain, used the
 * way their callers would use them. A LaunchActivityPreference is added at run time to a live
 * preferences screen and tapped through its list, once for a real activity and once for a class
 * name that does not exist. A ListPreferenceShowSummary is given entries and values, and its
 * summary is checked to follow the chosen entry's label, not the stored value.
 */
package com.quanevex.ui.preferences

import android.content.Intent
import android.os.Looper
import com.quanevex.postit.EditPreferences
import com.quanevex.ui.helppager.HelpPagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The library preferences the screen does not show, used as their callers would. */
@RunWith(RobolectricTestRunner::class)
class LibraryPreferencesTest {

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun launchActivityPreferenceStartsNamedActivity() {
        val activity = Robolectric.buildActivity(EditPreferences::class.java).setup().get()
        fun add(className: String): LaunchActivityPreference {
            // Built with no attributes, so its class name and key are set by hand.
            val pref = LaunchActivityPreference(activity, null)
            pref.activityClassName = className
            pref.key = className
            activity.preferenceScreen.addPreference(pref)
            // Lets the list pick up the added row before it is searched.
            shadowOf(Looper.getMainLooper()).idle()
            return pref
        }
        fun click(pref: LaunchActivityPreference) {
            val list = activity.listView
            // Rows are matched by identity, so only the preference just added can be clicked.
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it) === pref }
            list.performItemClick(null, position, list.adapter.getItemId(position))
        }

        click(add(HelpPagerActivity::class.java.name))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(HelpPagerActivity::class.java.name, intent.component!!.className)
        // Masking with the flag checks that NEW_TASK is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)

        // No class has this name, so no activity can be started and the preference shows a toast
        // instead.
        click(add("com.quanevex.NoSuchActivity"))
        assertEquals("Failed to start activity", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listPreferenceSummaryFollowsChosenEntry() {
        val context = Robolectric.buildActivity(EditPreferences::class.java).setup().get()
        val pref = ListPreferenceShowSummary(context, null)
        pref.entries = arrayOf("Small", "Large")
        pref.entryValues = arrayOf("s", "l")
        pref.value = "s"
        // Value "s" sits at index 0 of the values, so the summary is entry 0, "Small".
        assertEquals("Small", pref.summary)
        // As the list dialog does: the listener is asked, then the value is set.
        if (pref.callChangeListener("l")) pref.value = "l"
        assertEquals("Large", pref.summary)
    }
}
