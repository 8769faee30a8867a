/*
 * Starts the launcher screen under Robolectric, lays out its list by hand, reads the name text of
 * each row, prints the title with those names, and expects the three default boards in order. Koin
 * is stopped after the test so that the next test's application can start it again.
 */
package com.quanevex.postit

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanevex.postit.boards.BoardsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start: the launcher shows the default boards. Also the README's start command, which prints the screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @After
    fun tearDown() {
        // Koin's global context outlives the test, so it is stopped here before the next
        // application starts it.
        stopKoin()
    }

    @Test
    fun startShowsDefaultBoards() {
        val activity = Robolectric.buildActivity(BoardsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        // Measuring and laying out at a fixed 1080x1920 gives the list its rows as children to
        // read.
        recycler.measure(1080, 1920)
        recycler.layout(0, 0, 1080, 1920)
        val names = (0 until recycler.childCount).map {
            recycler.getChildAt(it).findViewById<TextView>(R.id.name).text.toString()
        }
        println("Boards screen (" + activity.title + "): " + names.joinToString(", "))
        assertEquals(listOf("Home", "Work", "Ideas"), names)
    }
}
