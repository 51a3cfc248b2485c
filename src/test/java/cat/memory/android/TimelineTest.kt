/*
 * UI tests for the timeline: a seeded memory shows after launch. With more memories than one page,
 * the first page shows a loaded thumbnail and scrolling loads the rest.
 */
package cat.memory.android

import androidx.recyclerview.widget.RecyclerView
import android.widget.ImageView
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineTest : AppTestBase() {
    @Test
    fun startShowsTheServersMemoryOnTheTimeline() {
        memory("First snow in the park")
        launch()
        assertNotNull(view("First snow in the park"))
    }

    @Test
    fun firstPageShowsItsTilesAndScrollingLoadsTheNext() {
        (1..TIMELINE_PAGE_SIZE + 5).forEach { memory("Memory $it", "2026-11-%02dT10:00:00Z".format(it)) }
        // The stub lists newest first, so this dated memory's place in the list follows its date.
        val photo = memory("Memory 26", "2026-11-26T10:00:00Z")
        runBlocking { api.uploadMedia(photo.id, listOf(uploadPart(context, file("a.png")))) }
        launch()
        view("Memory 26")
        until { (activity.window.decorView.find { it is ImageView && it.drawable != null }) != null }
        val list = activity.window.decorView.find { it is RecyclerView } as RecyclerView
        // Scrolls to the end on every poll, since each loaded page adds rows; Memory 1 is compared
        // exactly because a prefix match would also hit Memory 10 and on.
        until { list.scrollToPosition(list.adapter!!.itemCount - 1); activity.window.decorView.find { (it as? android.widget.TextView)?.text == "Memory 1" } != null }
    }
}
