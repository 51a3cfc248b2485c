/*
 * Defines the four row kinds one timeline memory expands into. Each stableId is the memory id
 * times 10,000 plus a per-kind offset, which keeps rows of different memories apart.
 */
package cat.memory.android

internal sealed class TimelineRecyclerRow {
    abstract val stableId: Long

    data class Header(val ui: TimelineMemoryUi) : TimelineRecyclerRow() {
        /**
         * For example, memory 7 gives 70,001.
         */
        override val stableId: Long = ui.memory.id * 10_000L + 1L
    }

    data class MediaRow(
        val ui: TimelineMemoryUi,
        val row: List<TimelineMediaItem>,
        val rowIndex: Int,
        val showDate: Boolean,
    ) : TimelineRecyclerRow() {
        /**
         * Memory 7, rowIndex 2 gives 70,102. Ids stay distinct from the Files row only while
         * rowIndex stays below 7,900.
         */
        override val stableId: Long = ui.memory.id * 10_000L + 100L + rowIndex
    }

    data class Files(val ui: TimelineMemoryUi, val showDate: Boolean) : TimelineRecyclerRow() {
        override val stableId: Long = ui.memory.id * 10_000L + 8_000L
    }

    data class Footer(val ui: TimelineMemoryUi, val showDate: Boolean) : TimelineRecyclerRow() {
        override val stableId: Long = ui.memory.id * 10_000L + 9_999L
    }
}
