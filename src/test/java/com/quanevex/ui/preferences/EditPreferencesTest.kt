/*
 * Robolectric tests that drive the preferences activity through its list as a user would, then
 * check the intents, results, toasts and files that follow. Each test builds its own activities,
 * and click() idles the main looper after every tap so posted work has run before anything is
 * asserted. The first test carries the screen's result back into the boards activity and then
 * waits, with real sleeps, for snapshot files and board change events that arrive off the main
 * thread. Turning on Robolectric's activity checking makes a start of an intent that nothing
 * resolves fail, which is how the failure toasts are reached.
 */
package com.quanevex.ui.preferences

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.preference.Preference
import android.preference.SwitchPreference
import android.view.Menu
import androidx.viewpager.widget.ViewPager
import app.board.BoardRenderer
import com.quanevex.postit.EditPreferences
import com.quanevex.postit.R
import com.quanevex.postit.board.Board
import com.quanevex.postit.boards.BoardsActivity
import com.quanevex.ui.helppager.HelpPagerActivity
import help.HelpPageView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The preferences screen reached from the boards menu, and its help, rate and feedback entries. */
@RunWith(RobolectricTestRunner::class)
class EditPreferencesTest {

    @After
    fun tearDown() {
        // Koin's context is global and outlives each test's application, so it is cleared after
        // every test.
        stopKoin()
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so its
     * preference list exists before any lookup.
     */
    private fun openPreferences(): EditPreferences =
        Robolectric.buildActivity(EditPreferences::class.java).setup().get()

    /** Clicks the entry as a user does: through the screen's list. */
    private fun click(activity: EditPreferences, key: String) {
        val list = activity.listView
        // first() throws NoSuchElementException when no row has the key, so a missing entry fails
        // the test here rather than at a later assertion.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Preference).key == key }
        // A null view and the adapter's item id are passed as the ListView does for a tap, so the
        // click goes through the screen's item-click handling.
        list.performItemClick(null, position, list.adapter.getItemId(position))
        // Runs what the click posted to the main looper, such as an activity start or a toast,
        // before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun boardsMenuOpensPreferencesScreen() {
        // The boards activity supplies the menu and later receives the preferences screen's
        // result.
        val boards = Robolectric.buildActivity(BoardsActivity::class.java).setup().get()
        val menu = RoboMenu(boards)
        boards.onCreateOptionsMenu(menu)
        val item = menu.findItem(Menu.FIRST)
        assertEquals(boards.getString(R.string.menu_preferences), item.title.toString())
        boards.onOptionsItemSelected(item)
        // Pops the latest start the shadow recorded, so the intent and request code 101 belong to
        // the menu selection just made.
        val started = shadowOf(boards).nextStartedActivityForResult
        assertEquals(EditPreferences::class.java.name, started.intent.component!!.className)
        assertEquals(101, started.requestCode)

        val prefs = openPreferences()
        val animation = prefs.findPreference("animation") as SwitchPreference
        // Each Robolectric test starts with empty shared preferences, so this checks the switch's
        // default.
        assertTrue(animation.isChecked)
        for (key in listOf("widgetBgUsed", "widgetBgAlpha", "widget_open_board")) {
            assertTrue(key, prefs.findPreference(key) != null)
        }
        assertTrue(prefs.findPreference("help") is HtmlHelpPreference)
        assertTrue(prefs.findPreference("rate") is RateAppPreference)
        assertTrue(prefs.findPreference("feedback") is EmailFeedbackPreference)
        // A changed widget entry asks the boards screen (result 200) to re-render its snapshots.
        click(prefs, "widgetBgUsed")
        assertEquals(200, shadowOf(prefs).resultCode)
        // The snapshot Uri's string form is used directly as a file path for boards 0, 1 and 2.
        val snaps = (0..2).map { File(BoardRenderer.getSnapUri(boards, it).toString()) }
        // Polls every 20 ms, idling the main looper each turn so main-thread parts of the
        // rendering can run, and fails once 10000 ms have passed.
        fun waitFor(what: () -> Boolean) {
            val end = System.currentTimeMillis() + 10000
            while (!what()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        }
        waitFor { snaps.all { it.exists() } }                    // the first start's snapshots
        // With the files gone, the next wait can only pass if they are written again after the
        // result arrives.
        snaps.forEach { it.delete() }
        val changed = HashSet<Int>()                             // each saved snapshot tells the boards list
        // The set is locked because a default @Subscribe method runs on the posting thread, which
        // may be a worker thread.
        val listener = object { @Subscribe fun on(e: Board.ChangedEvent) = synchronized(changed) { changed.add(e.id) } }
        EventBus.getDefault().register(listener)
        // receiveResult hands result code 200 to the boards activity's onActivityResult for the
        // start matched by this intent.
        shadowOf(boards).receiveResult(started.intent, 200, null)
        // The set holds distinct ids, so a board reported twice still counts once toward the
        // three.
        waitFor { snaps.all { it.exists() } && synchronized(changed) { changed.size == 3 } }
        // The default EventBus is process-wide, so the listener is removed before another test can
        // post to it.
        EventBus.getDefault().unregister(listener)
    }

    @Test
    fun helpOpensPagerOverAssetPages() {
        val prefs = openPreferences()
        click(prefs, "help")
        val intent = shadowOf(prefs).nextStartedActivity
        assertEquals(HelpPagerActivity::class.java.name, intent.component!!.className)

        // Built from the started intent, so whatever it carries reaches the pager as it would on
        // device.
        val help = Robolectric.buildActivity(HelpPagerActivity::class.java, intent).setup().get()
        val pager = help.findViewById<ViewPager>(R.id.help_pager)
        assertEquals(2, pager.adapter!!.count)
        assertEquals(2, help.pageCount)
        assertEquals(0, pager.currentItem)
        // A ViewPager creates only pages near the current one (one on each side by default), so
        // with two pages and item 0 both exist; the list is searched, not indexed.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) as HelpPageView }
            .map { shadowOf(it.webView).lastLoadedUrl }
        assertTrue(page.toString(), page.contains("file:///android_asset/help/page1.html"))
        // Page text is shown as written: a percent sign, a hash and non-ASCII text stay.
        val view = pager.getChildAt(0) as HelpPageView
        view.setContent("<p>100% #1 café</p>")
        // Equality shows the text went through loadDataWithBaseURL unchanged; plain loadData would
        // read percent and hash signs as URL escapes.
        assertEquals("<p>100% #1 café</p>", shadowOf(view.webView).lastLoadDataWithBaseURL.data)

        // Help missing from the package: the start fails and a toast tells.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checking on and the activity removed, starting help fails, and the toast below
        // shows the failure is turned into a message.
        shadowOf(prefs.packageManager).removeActivity(ComponentName(prefs, HelpPagerActivity::class.java))
        click(prefs, "help")
        assertEquals("Failed to launch help", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rateOpensStoreElseWebPage() {
        val prefs = openPreferences()
        click(prefs, "rate")
        // Activity checking is still off here, so the store intent is recorded as started even
        // though nothing resolves it.
        assertEquals("market://details?id=com.quanevex.postit", shadowOf(prefs).nextStartedActivity.dataString)

        // No store app, but a browser: the web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val web = "https://play.google.com/store/apps/details?id=com.quanevex.postit"
        // Registered only for the web intent, so the store intent still resolves to nothing, its
        // start fails and the preference falls back to the page.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(prefs.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        click(prefs, "rate")
        assertEquals(web, shadowOf(prefs).nextStartedActivity.dataString)
    }

    @Test
    fun feedbackSendsEmailOrToastsFailure() {
        val prefs = openPreferences()
        click(prefs, "feedback")
        val intent = shadowOf(prefs).nextStartedActivity
        // A SENDTO intent with mailto data, carrying the address and subject as extras as well.
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:feedback@example.com", intent.dataString)
        assertEquals("feedback@example.com", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertEquals(prefs.getString(R.string.pref_feedback_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT))

        // No mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checking on and no app registered for mailto, the start fails and a toast is shown
        // instead.
        click(prefs, "feedback")
        assertEquals("Failed to send email", ShadowToast.getTextOfLatestToast())
    }
}
