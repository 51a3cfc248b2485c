/*
 * Turns a list of timeline memories into RecyclerView rows of four kinds (header, media row,
 * files, footer) and binds each row to a holder of the matching type. The caller pushes all data
 * and callbacks through submit. Submit stores them in fields that onBindViewHolder and
 * onViewRecycled read later, so submit must run before any media row is bound. Submit compares the
 * new rows and UI keys with the previous ones to skip a refresh, to rebind in place, or to reset
 * the whole list. Positions map to rows by index, and each row's stableId is used as the item id.
 */
package cat.memory.android

import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.recyclerview.widget.RecyclerView
import cat.memory.android.api.CommentDto
import cat.memory.android.api.MemoryDto
import coil.ImageLoader

internal class TimelineRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rebuilt on every submit; index equals adapter position for getItemId, getItemViewType and
     * onBindViewHolder.
     */
    private var rows: List<TimelineRecyclerRow> = emptyList()
    /**
     * Null until the first submit; binding a media row before then makes requireNotNull throw.
     */
    private var imageLoader: ImageLoader? = null
    /**
     * Only the footer whose memory id equals this value shows the comment input; null means no
     * footer does.
     */
    private var activeCommentMemoryId: Long? = null
    private var hiddenVideoBadgeKey: String? = null
    private var fadingVideoBadgeKey: String? = null
    /**
     * The defaults are placeholders so the fields are never null; submit replaces every one of
     * them.
     */
    private var commentDraftFor: (Long) -> String = { "" }
    private var onMediaBounds: (String, Rect) -> Unit = { _, _ -> }
    private var onMediaBoundsResolver: (String, (() -> Rect?)?) -> Unit = { _, _ -> }
    private var onPreview: (List<PreviewItem>, Int) -> Unit = { _, _ -> }
    private var onDelete: (MemoryDto) -> Unit = {}
    private var onEdit: (MemoryDto) -> Unit = {}
    private var onToggleComment: (MemoryDto) -> Unit = {}
    private var onCommentDraftChange: (Long, String) -> Unit = { _, _ -> }
    private var onSendComment: (MemoryDto) -> Unit = {}
    private var onDeleteComment: (CommentDto) -> Unit = {}

    init {
        // Requires each row's stableId to be unique within the list, because RecyclerView matches
        // items across updates by these ids.
        setHasStableIds(true)
    }

    fun submit(
        timelineItems: List<TimelineMemoryUi>,
        imageLoader: ImageLoader,
        activeCommentMemoryId: Long?,
        hiddenVideoBadgeKey: String?,
        fadingVideoBadgeKey: String?,
        commentDraftFor: (Long) -> String,
        onMediaBounds: (String, Rect) -> Unit,
        onMediaBoundsResolver: (String, (() -> Rect?)?) -> Unit,
        onPreview: (List<PreviewItem>, Int) -> Unit,
        onDelete: (MemoryDto) -> Unit,
        onEdit: (MemoryDto) -> Unit,
        onToggleComment: (MemoryDto) -> Unit,
        onCommentDraftChange: (Long, String) -> Unit,
        onSendComment: (MemoryDto) -> Unit,
        onDeleteComment: (CommentDto) -> Unit,
    ) {
        // Snapshot the previous state before the fields are overwritten below; the no-change check
        // needs the old values.
        val oldRows = rows
        val oldActiveCommentMemoryId = this.activeCommentMemoryId
        val oldHiddenVideoBadgeKey = this.hiddenVideoBadgeKey
        val oldFadingVideoBadgeKey = this.fadingVideoBadgeKey

        // All fields are assigned before the early return, so later binds use the latest callbacks
        // even when nothing is redrawn.
        this.imageLoader = imageLoader
        this.activeCommentMemoryId = activeCommentMemoryId
        this.hiddenVideoBadgeKey = hiddenVideoBadgeKey
        this.fadingVideoBadgeKey = fadingVideoBadgeKey
        this.commentDraftFor = commentDraftFor
        this.onMediaBounds = onMediaBounds
        this.onMediaBoundsResolver = onMediaBoundsResolver
        this.onPreview = onPreview
        this.onDelete = onDelete
        this.onEdit = onEdit
        this.onToggleComment = onToggleComment
        this.onCommentDraftChange = onCommentDraftChange
        this.onSendComment = onSendComment
        this.onDeleteComment = onDeleteComment

        val newRows = buildTimelineRecyclerRows(timelineItems)
        // Rows are compared with data-class equality. A call that only swaps callbacks therefore
        // triggers no rebind.
        if (
            oldRows == newRows &&
            oldActiveCommentMemoryId == activeCommentMemoryId &&
            oldHiddenVideoBadgeKey == hiddenVideoBadgeKey &&
            oldFadingVideoBadgeKey == fadingVideoBadgeKey
        ) {
            return
        }

        // Example: old ids [70001, 70100, 79999] and new ids that are the same give a same shape.
        // Adding a media row shifts the ids, so the lists differ.
        val sameShape =
            oldRows.size == newRows.size &&
            oldRows.indices.all { index -> oldRows[index].stableId == newRows[index].stableId }

        rows = newRows
        if (sameShape) {
            // Rebinds every position, not only the changed ones. For example, toggling
            // activeCommentMemoryId redraws all rows.
            notifyItemRangeChanged(0, rows.size)
        } else {
            notifyDataSetChanged()
        }
    }

    override fun getItemId(position: Int): Long = rows[position].stableId

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is TimelineRecyclerRow.Header -> TYPE_HEADER
        is TimelineRecyclerRow.MediaRow -> TYPE_MEDIA_ROW
        is TimelineRecyclerRow.Files -> TYPE_FILES
        is TimelineRecyclerRow.Footer -> TYPE_FOOTER
    }

    /**
     * The viewType values come only from getItemViewType, so any other value is a programming
     * error and throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            TYPE_HEADER -> TimelineHeaderHolder(parent)
            TYPE_MEDIA_ROW -> TimelineMediaRowHolder(parent)
            TYPE_FILES -> TimelineFilesHolder(parent)
            TYPE_FOOTER -> TimelineFooterHolder(parent)
            else -> error("Unknown timeline viewType=$viewType")
        }

    /**
     * The casts hold because onCreateViewHolder builds the holder from the same row kind at this
     * position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // For footers, uploadStatus is null when the memory has no upload job, and the draft text
        // is fetched fresh on each bind.
        when (val row = rows[position]) {
            is TimelineRecyclerRow.Header -> (holder as TimelineHeaderHolder).bind(row.ui)
            is TimelineRecyclerRow.MediaRow -> (holder as TimelineMediaRowHolder).bind(
                row = row,
                imageLoader = requireNotNull(imageLoader),
                onMediaBounds = onMediaBounds,
                onMediaBoundsResolver = onMediaBoundsResolver,
                onPreview = onPreview,
                hiddenVideoBadgeKey = hiddenVideoBadgeKey,
                fadingVideoBadgeKey = fadingVideoBadgeKey,
            )
            is TimelineRecyclerRow.Files -> (holder as TimelineFilesHolder).bind(row.ui, row.showDate)
            is TimelineRecyclerRow.Footer -> (holder as TimelineFooterHolder).bind(
                row = row.ui,
                showDate = row.showDate,
                uploadStatus = row.ui.uploadJob?.let(::uploadStatusText),
                commentDraft = commentDraftFor(row.ui.memory.id),
                showCommentInput = activeCommentMemoryId == row.ui.memory.id,
                onDelete = onDelete,
                onEdit = onEdit,
                onToggleComment = onToggleComment,
                onCommentDraftChange = onCommentDraftChange,
                onSendComment = onSendComment,
                onDeleteComment = onDeleteComment,
            )
        }
    }

    /**
     * The holder is cleared with the current resolver before the default recycling handling, so it
     * no longer reports media bounds once reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is TimelineMediaRowHolder) {
            holder.clear(onMediaBoundsResolver)
        }
        super.onViewRecycled(holder)
    }

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_MEDIA_ROW = 2
        const val TYPE_FILES = 3
        const val TYPE_FOOTER = 4
    }
}
