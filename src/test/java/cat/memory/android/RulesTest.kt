/*
 * Robolectric unit tests for helpers that need no server. They check occurred-at formatting and
 * parsing, the rows buildTimelineRecyclerRows makes for one memory, and how upload jobs count and
 * fail.
 */
package cat.memory.android

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import cat.memory.android.api.MediaDto
import cat.memory.android.api.MemoryDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.*

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun occurredAtRoundTripsAndReadsOffsetsInTheDevicesZone() {
        val time = LocalDateTime.of(2026, 7, 14, 21, 5)
        // A local time survives formatting for a request and parsing back.
        assertEquals(time, time.toRequestIsoString().parseMemoryDateTime())
        val utc = OffsetDateTime.parse("2026-12-01T10:00:00Z")
        // An offset time is converted to the device's default zone, so the expected value depends
        // on the machine.
        assertEquals(utc.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime(), "2026-12-01T10:00:00Z".parseMemoryDateTime())
        // Text without an offset is read as local time unchanged.
        assertEquals(time, "2026-07-14T21:05".parseMemoryDateTime())
    }

    @Test
    fun eachMemoryShowsItsDateOnItsFirstRow() {
        // Each row becomes its class name plus its showDate flag; Header rows add nothing.
        fun rows(text: String?, vararg types: String) = buildTimelineRecyclerRows(listOf(
            MemoryDto(1, text, "2026-12-01T10:00:00Z", null, "", "", null,
                media = types.mapIndexed { id, type -> MediaDto(id.toLong(), type, "/media/$id", null, null, null) })
                .toTimelineUi(ApplicationProvider.getApplicationContext(), "http://stub/", 40.dp, null)
        )).map { row ->
            row::class.simpleName + when (row) {
                is TimelineRecyclerRow.MediaRow -> row.showDate
                is TimelineRecyclerRow.Files -> row.showDate
                is TimelineRecyclerRow.Footer -> row.showDate
                is TimelineRecyclerRow.Header -> ""
            }
        }
        // With text, the Header comes first and no later row shows the date.
        assertEquals(listOf("Header", "MediaRowfalse", "Footerfalse"), rows("Snow", "image"))
        // Without text, the first media row shows the date; five images and videos fill two media
        // rows and the file gets a Files row.
        assertEquals(listOf("MediaRowtrue", "MediaRowfalse", "Filesfalse", "Footerfalse"), rows(null, "image", "video", "image", "image", "image", "file"))
        // With empty text and no media only the Footer remains, and it carries the date.
        assertEquals(listOf("Footertrue"), rows(""))
    }

    @Test
    fun uploadStatusCountsFilesAndAFailedFileFailsTheJob() {
        // One job holding three files numbered 2 to 4, none uploaded yet.
        val jobs = mutableStateOf(listOf(MediaUploadJob(1, 7, (2L..4L).map { MediaUploadFile(it, Uri.EMPTY) })))
        updateUploadFile(jobs, 1, 2) { it.copy(media = MediaDto(9, "image", "/media/9", null, null, null)) }
        // With one file done the status reads 2/3, that is, finished files plus one over the
        // total.
        assertEquals("Uploading 2/3", uploadStatusText(jobs.value.single()))
        updateUploadFile(jobs, 1, 3) { it.copy(failed = true) }
        // Once a file fails, the text counts failures instead and the whole job is marked failed.
        assertEquals("1 upload failed", uploadStatusText(jobs.value.single()))
        assertTrue(jobs.value.single().failed)
        // A job whose every file has media yields no status text.
        assertNull(uploadStatusText(MediaUploadJob(1, 7, listOf(MediaUploadFile(2, Uri.EMPTY, media = MediaDto(9, "image", "", null, null, null))))))
    }
}
