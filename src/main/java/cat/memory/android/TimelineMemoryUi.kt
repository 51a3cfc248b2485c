/*
 * Holds one memory's precomputed timeline data: its media split into visual and other items,
 * grouped rows, tile size and date.
 */
package cat.memory.android

import androidx.compose.ui.unit.Dp

import cat.memory.android.api.MemoryDto

internal data class TimelineMemoryUi(
    val memory: MemoryDto,
    val uploadJob: MediaUploadJob?,
    val visualMedia: List<TimelineMediaItem>,
    val nonVisualMedia: List<TimelineMediaItem>,
    val mediaRows: List<List<TimelineMediaItem>>,
    val tileSize: Dp,
    val date: DateParts,
)
