/*
 * Builds the memory timeline. It loads memories from the server page by page into shared state,
 * turns each memory and its pending uploads into a UI model, and flattens those models into
 * RecyclerView rows drawn by View-based holders inside a Compose AndroidView. The paging offset is
 * stored per memories state object, and loadMore reads whatever offset the last loadPage call
 * stored there. Scrolling to within three rows of the end calls loadMore through a bridge whose
 * flags are rewritten on every recomposition. Row callbacks lead back into AppState and API calls
 * for preview, edit, delete confirmation and comments.
 */
package cat.memory.android

import android.content.Context
import android.content.Intent
import android.graphics.*
import android.content.res.Resources
import android.net.Uri
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cat.memory.android.api.CommentDto
import cat.memory.android.api.MemoryApi
import cat.memory.android.api.MemoryDto
import coil.ImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.WeakHashMap
import kotlin.math.roundToInt

internal const val TIMELINE_PAGE_SIZE = 20
/**
 * The same gutter width is reserved as the content margin in TimelineFrameLayout and subtracted
 * when TimelineScreen sizes its tiles.
 */
private const val GUTTER_DP = 56f

/** The next page's offset of each timeline, as the server last returned it. */
private val nextOffsets = WeakHashMap<MutableState<List<MemoryDto>>, String?>()

/**
 * Loads the first page into memories; does nothing until a server and a sign-in are set.
 */
internal fun refresh(
    scope: CoroutineScope,
    serverUrl: State<String>,
    token: State<String?>,
    timelineRefreshing: MutableState<Boolean>,
    api: MemoryApi,
    memories: MutableState<List<MemoryDto>>,
    timelineHasMore: MutableState<Boolean>,
    error: MutableState<String?>
) {
    if (serverUrl.value.isBlank() || token.value.isNullOrBlank()) return
    // Passes the refreshing flag as the loading flag and a null offset, so the result replaces the
    // list.
    loadPage(scope, api, memories, timelineHasMore, timelineRefreshing, error, null)
}

/** Appends the next page after the last returned offset, dropping memories already listed. */
internal fun loadMore(
    scope: CoroutineScope,
    api: MemoryApi,
    memories: MutableState<List<MemoryDto>>,
    timelineHasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    error: MutableState<String?>
) = loadPage(scope, api, memories, timelineHasMore, loadingMore, error, nextOffsets[memories])

/** The first page (offset null) replaces memories; a later one is appended. */
private fun loadPage(
    scope: CoroutineScope,
    api: MemoryApi,
    memories: MutableState<List<MemoryDto>>,
    timelineHasMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    offset: String?
) {
    // The flag is set before the coroutine starts, so the scroll listener sees it at once and does
    // not ask for the same page twice.
    loading.value = true
    scope.launch {
        // A null offset replaces the list. Otherwise the page is appended, and distinctBy keeps
        // the first occurrence, so an id already listed keeps its existing entry.
        runCatching { api.memories(limit = TIMELINE_PAGE_SIZE, offset = offset) }
            .onSuccess { page ->
                memories.value = if (offset == null) page.items else (memories.value + page.items).distinctBy { it.id }
                // A null offset from the server means there are no more pages, which turns hasMore
                // off.
                nextOffsets[memories] = page.offset
                timelineHasMore.value = page.offset != null
            }
            .onFailure { error.value = it.message }
        // Reached after both success and failure, so the loading flag never stays on.
        loading.value = false
    }
}

/**
 * Server media come first, followed by upload files whose media id does not yet appear in the
 * stored media.
 */
internal fun MemoryDto.toTimelineUi(context: Context, serverUrl: String, tileSize: Dp, uploadJob: MediaUploadJob?): TimelineMemoryUi {
    val stored = media.orEmpty()
    // Files still uploading show from their local uri until the server lists them.
    val uploading = uploadJob?.files.orEmpty().filter { file -> stored.none { it.id == file.media?.id } }.map {
        ComposeMediaItem("upload-${it.clientId}", it.uri, it.media).toTimelineMediaItem(context, serverUrl)
            .copy(uploadProgress = it.progress, uploadFailed = it.failed)
    }
    val items = stored.map { it.toComposeMediaItem().toTimelineMediaItem(context, serverUrl) } + uploading
    // Images and videos become tiles in rows of four, so 9 visuals give rows of 4, 4 and 1; every
    // other type is listed as a file. The date is measured against the date on which the model is
    // built.
    val (visual, files) = items.partition { it.mediaType == "image" || it.mediaType == "video" }
    return TimelineMemoryUi(this, uploadJob, visual, files, visual.chunked(4), tileSize, occurred_at.parseMemoryDateTime().toDateParts(LocalDate.now()))
}

internal fun LocalDateTime.toDateParts(today: LocalDate): DateParts {
    // Counts calendar days, not elapsed hours, so 23:59 yesterday is "yesterday" even at 00:01
    // today. A memory on the 7th seen on the 10th reads "3 days ago", and a future date gives a
    // negative count, shown as "in N days".
    val days = ChronoUnit.DAYS.between(toLocalDate(), today)
    return DateParts(
        day = dayOfMonth.toString(),
        month = month.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
        time = format(DateTimeFormatter.ofPattern("HH:mm")),
        relative = when {
            days == 0L -> "today"
            days == 1L -> "yesterday"
            days > 1 -> "$days days ago"
            else -> "in ${-days} days"
        }
    )
}

/**
 * A memory with text starts with its Header, which shows the date; otherwise its first row does.
 */
internal fun buildTimelineRecyclerRows(items: List<TimelineMemoryUi>): List<TimelineRecyclerRow> = items.flatMap { ui ->
    val rows = mutableListOf<TimelineRecyclerRow>()
    if (!ui.memory.text.isNullOrBlank()) rows += TimelineRecyclerRow.Header(ui)
    // rows is local to each memory, so rows.isEmpty() is true only for that memory's first row,
    // and exactly one row per memory carries the date. With no text, 5 visuals and 1 file the rows
    // are MediaRow 0 (dated), MediaRow 1, Files, Footer.
    ui.mediaRows.forEachIndexed { index, row -> rows += TimelineRecyclerRow.MediaRow(ui, row, index, rows.isEmpty()) }
    if (ui.nonVisualMedia.isNotEmpty()) rows += TimelineRecyclerRow.Files(ui, rows.isEmpty())
    // Every memory ends with a Footer, so a memory with no text and no media still gets a row.
    rows += TimelineRecyclerRow.Footer(ui, rows.isEmpty())
    rows
}

internal fun View.dp(value: Float): Int = context.dp(value.dp)

/**
 * Rounds to whole pixels, so 56dp at density 2.75 gives 154px.
 */
internal fun Context.dp(value: Dp): Int = (value.value * resources.displayMetrics.density).roundToInt()

/**
 * Prefers posterModel when it is set, and otherwise uses the item's model.
 */
internal fun modelForTile(media: TimelineMediaItem, tileSize: Dp): Any = media.posterModel ?: media.model

/** Never asks for more pixels than the image's own width; null when that is unknown. */
internal fun thumbnailRequestSizeForTile(media: TimelineMediaItem, tileSize: Dp): Int? =
    media.width?.coerceAtMost((tileSize.value * Resources.getSystem().displayMetrics.density).roundToInt())

/**
 * Only a placeholder that is already a Bitmap is returned; any other type gives null.
 */
internal fun inlinePlaceholderBitmap(media: TimelineMediaItem): Bitmap? = media.placeholderModel as? Bitmap

/**
 * originKey carries the tile key, which links the preview to the tile's recorded bounds and badge
 * keys. lowResModel is what VideoPage shows when there is no poster.
 */
internal fun TimelineMediaItem.toPreviewItem(memory: MemoryDto?, tileSize: Dp) = PreviewItem(
    model = previewModel,
    originalModel = originalModel,
    mediaType = mediaType,
    contentDescription = contentDescription,
    originKey = key,
    width = width,
    height = height,
    sizeBytes = mediaDto?.size_bytes,
    mimeType = mediaDto?.mime_type,
    originalName = mediaDto?.original_name ?: contentDescription,
    memoryOccurredAt = memory?.occurred_at,
    memoryTimeZone = memory?.time_zone,
    memoryLatitude = memory?.latitude,
    memoryLongitude = memory?.longitude,
    serverUrl = serverUrl,
    remoteMediaId = remoteMediaId,
    lowResModel = modelForTile(this, tileSize),
    posterModel = posterModel,
    previewPlaceholderKey = previewPlaceholderKey,
)

internal fun View.boundsInWindowRect(): Rect? {
    // Null when the view is detached or not yet laid out. PreviewScreen then falls back to the
    // last recorded bounds.
    if (!isAttachedToWindow || width == 0) return null
    val location = IntArray(2).also { getLocationInWindow(it) }
    return Rect(location[0].toFloat(), location[1].toFloat(), (location[0] + width).toFloat(), (location[1] + height).toFloat())
}

/**
 * A timeline row: the memory's date in a left gutter when date is set, and the row's views in content.
 */
internal class TimelineFrameLayout(context: Context) : FrameLayout(context) {
    val content: ViewGroup = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // The left margin leaves the gutter free for the date that onDraw paints.
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { leftMargin = dp(GUTTER_DP) }
    }
    var date: DateParts? = null
        set(value) {
            field = value
            // The four date lines need 22 + 12 + 12 + 10 text size plus 4 × 2 spacing, which is
            // 64dp, so 72dp keeps a short dated row from clipping them.
            minimumHeight = if (value == null) 0 else dp(72f)
            invalidate()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }

    init {
        // FrameLayout skips onDraw by default, and without this call the date would never be
        // painted.
        setWillNotDraw(false)
        // RecyclerView needs its own LayoutParams type on item views.
        layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        addView(content)
        content.setPadding(0, 0, dp(8f), 0)
    }

    fun setContentTopBottomPadding(top: Int, bottom: Int) = content.setPadding(0, top, content.paddingRight, bottom)

    override fun onDraw(canvas: Canvas) {
        val date = date ?: return
        var y = 0f
        // Each baseline moves down by its text size plus 2dp before drawing, which puts the
        // baselines at about 24, 38, 52 and 64dp.
        listOf(date.day to 22f, date.month to 12f, date.time to 12f, date.relative to 10f).forEach { (text, size) ->
            paint.textSize = dp(size).toFloat()
            y += paint.textSize + dp(2f)
            canvas.drawText(text, dp(6f).toFloat(), y, paint)
        }
    }
}

internal class TimelineHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TimelineFrameLayout(parent.context)) {
    private val frame = itemView as TimelineFrameLayout
    private val text = TextView(parent.context).apply { textSize = 16f }

    init {
        frame.setContentTopBottomPadding(frame.dp(12f), frame.dp(6f))
        frame.content.addView(text)
    }

    fun bind(ui: TimelineMemoryUi) {
        // A header is always the first row of its memory, so it always shows the date.
        frame.date = ui.date
        text.text = ui.memory.text
    }
}

internal class TimelineFilesHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TimelineFrameLayout(parent.context)) {
    private val frame = itemView as TimelineFrameLayout

    fun bind(ui: TimelineMemoryUi, showDate: Boolean) {
        frame.date = if (showDate) ui.date else null
        // Recycled holders may still hold another memory's files, so the views are rebuilt on each
        // bind.
        frame.content.removeAllViews()
        ui.nonVisualMedia.forEach { file ->
            frame.content.addView(TextView(frame.context).apply {
                text = listOfNotNull(
                    file.fileDisplayLabel(context),
                    file.mediaDto?.size_bytes?.let { Formatter.formatShortFileSize(context, it) }
                ).joinToString("  ")
                setPadding(0, dp(6f), 0, dp(6f))
                setOnClickListener {
                    // Opening the file is best effort, and a missing handler is swallowed.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(file.originalModel.toString()))) }
                }
            })
        }
    }
}

internal class TimelineFooterHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TimelineFrameLayout(parent.context)) {
    private val frame = itemView as TimelineFrameLayout
    private val context = parent.context
    private val place = TextView(context)
    private val comments = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val status = TextView(context)
    private val edit = Button(context).apply { text = "Edit" }
    private val delete = Button(context).apply { text = "Delete" }
    private val comment = Button(context).apply { text = "Comment" }
    private val input = EditText(context).apply {
        hint = "Write a comment"
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
    }
    private val send = Button(context).apply { text = "Send" }
    private val inputRow = LinearLayout(context).apply {
        addView(input)
        addView(send)
    }
    /**
     * Set per bind; it forwards edits of the input together with the id of the memory that is
     * bound.
     */
    private var onDraftChange: (String) -> Unit = {}

    init {
        frame.setContentTopBottomPadding(0, frame.dp(12f))
        val actions = LinearLayout(context).apply {
            addView(edit)
            addView(delete)
            addView(comment)
        }
        // The views are created once per holder, and bind only refills them and rewires their
        // listeners.
        listOf(place, comments, status, actions, inputRow).forEach(frame.content::addView)
        input.doAfterTextChanged { onDraftChange(it.toString()) }
    }

    fun bind(
        row: TimelineMemoryUi,
        showDate: Boolean,
        uploadStatus: String?,
        commentDraft: String,
        showCommentInput: Boolean,
        onDelete: (MemoryDto) -> Unit,
        onEdit: (MemoryDto) -> Unit,
        onToggleComment: (MemoryDto) -> Unit,
        onCommentDraftChange: (Long, String) -> Unit,
        onSendComment: (MemoryDto) -> Unit,
        onDeleteComment: (CommentDto) -> Unit,
    ) {
        val memory = row.memory
        frame.date = if (showDate) row.date else null
        place.text = memory.location_name
        place.isVisible = !memory.location_name.isNullOrBlank()
        status.text = uploadStatus
        status.isVisible = uploadStatus != null
        // Comment rows are rebuilt on each bind, for the same recycling reason as the file list.
        comments.removeAllViews()
        memory.comments.orEmpty().forEach { item ->
            comments.addView(LinearLayout(context).apply {
                addView(TextView(context).apply {
                    text = "${item.user.username}: ${item.text}"
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                })
                addView(Button(context).apply {
                    text = "Delete comment"
                    setOnClickListener { onDeleteComment(item) }
                })
            })
        }
        edit.setOnClickListener { onEdit(memory) }
        delete.setOnClickListener { onDelete(memory) }
        comment.setOnClickListener { onToggleComment(memory) }
        send.setOnClickListener { onSendComment(memory) }
        // doAfterTextChanged also fires on setText, so the callback is muted while the stored
        // draft is restored; otherwise the restore could write the draft under the wrong memory.
        // The text is left alone when it already matches, so typing keeps its cursor.
        onDraftChange = {}
        if (input.text.toString() != commentDraft) input.setText(commentDraft)
        // Reattached only after the restore, with this memory's id.
        onDraftChange = { onCommentDraftChange(memory.id, it) }
        inputRow.isVisible = showCommentInput
    }
}

/**
 * The adapter and bridge survive recomposition. The scroll listener is made once in the factory
 * and reads the bridge fields, which are reassigned below on every recomposition so that it sees
 * current values.
 */
@Composable
internal fun TimelineScreen(s: AppState, api: MemoryApi, imageLoader: ImageLoader, scope: CoroutineScope) {
    val context = LocalContext.current
    val adapter = remember { TimelineRecyclerAdapter() }
    val bridge = remember { TimelineLoadMoreBridge() }
    bridge.isLoadingMore = s.timelineLoadingMore.value
    bridge.isRefreshing = s.timelineRefreshing.value
    bridge.hasMore = s.timelineHasMore.value
    bridge.onLoadMore = { loadMore(scope, api, s.memories, s.timelineHasMore, s.timelineLoadingMore, s.error) }
    val refreshTimeline = { refresh(scope, s.serverUrl, s.token, s.timelineRefreshing, api, s.memories, s.timelineHasMore, s.error) }
    Column {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Memories", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1)
            if (s.timelineRefreshing.value) CircularProgressIndicator(Modifier.size(20.dp))
            TextButton(refreshTimeline) { Text("Refresh") }
            TextButton({ openNewMemory(s, context, scope, s.draft.value, emptyList()) }) { Text("New memory") }
            TextButton({ s.screen.value = AppRoute.Settings }) { Text("Settings") }
        }
        BoxWithConstraints {
            // Four tiles share the width left after the gutter and a fixed 17dp, so a width of
            // 393dp gives (393 − 56 − 17) / 4 = 80dp per tile.
            val tileSize = (maxWidth - GUTTER_DP.dp - 17.dp) / 4
            val items = s.memories.value.map { memory ->
                memory.toTimelineUi(context, s.serverUrl.value, tileSize, s.mediaUploadJobs.value.lastOrNull { it.memoryId == memory.id })
            }
            AndroidView(factory = {
                RecyclerView(it).apply {
                    layoutManager = LinearLayoutManager(it)
                    this.adapter = adapter
                    addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                            // Triggers when the last visible position is within three rows of the
                            // end, and only while nothing is loading and more pages exist.
                            if (!bridge.isLoadingMore && !bridge.isRefreshing && bridge.hasMore && last >= adapter.itemCount - 3) {
                                bridge.onLoadMore()
                            }
                        }
                    })
                }
            }, modifier = Modifier.fillMaxSize(), update = {
                adapter.submit(
                    timelineItems = items,
                    imageLoader = imageLoader,
                    activeCommentMemoryId = s.activeCommentMemoryId.value,
                    hiddenVideoBadgeKey = s.hiddenVideoBadgeKey.value,
                    fadingVideoBadgeKey = s.fadingVideoBadgeKey.value,
                    commentDraftFor = { s.commentDrafts[it].orEmpty() },
                    onMediaBounds = { key, bounds -> s.mediaBounds[key] = bounds },
                    onMediaBoundsResolver = { key, resolver ->
                        if (resolver == null) s.mediaBoundsResolvers.remove(key) else s.mediaBoundsResolvers[key] = resolver
                    },
                    onPreview = { previewItems, index -> openPreview(s, previewItems, index) },
                    onDelete = { s.pendingDeleteMemory.value = it },
                    onEdit = { memory ->
                        scope.launch {
                            loadMemoryForEdit(
                                api, memory, s.error, s.editingMemoryId, s.editingMemory, s.draft, s.composeMedia, s.occurredAt,
                                s.occurredAtManuallyEdited, s.currentLocation, s.locationText, s.locationProvince, s.locationCity,
                                s.locationDistrict, s.locationManuallyEdited, s.locationFromMedia, s.locationStatus, s.screen
                            )
                        }
                    },
                    onToggleComment = { s.activeCommentMemoryId.value = it.id.takeIf { id -> id != s.activeCommentMemoryId.value } },
                    onCommentDraftChange = { id, text -> s.commentDrafts[id] = text },
                    onSendComment = { memory ->
                        scope.launch {
                            postComment(
                                api, memory, s.commentDrafts[memory.id].orEmpty(), s.commentDrafts, s.activeCommentMemoryId, scope,
                                s.serverUrl, s.token, s.timelineRefreshing, s.memories, s.timelineHasMore, s.error
                            )
                        }
                    },
                    onDeleteComment = { item ->
                        scope.launch {
                            // After a comment is deleted, the timeline is reloaded from its first
                            // page.
                            runCatching { api.deleteComment(item.memory_id, item.id) }
                                .onSuccess { refreshTimeline() }
                                .onFailure { s.error.value = it.message }
                        }
                    },
                )
            })
        }
    }
    // The dialog is shown whenever a memory is pending deletion, and both dismissing and Cancel
    // clear that memory.
    s.pendingDeleteMemory.value?.let { memory ->
        AlertDialog(
            onDismissRequest = { s.pendingDeleteMemory.value = null },
            title = { Text("Delete this memory?") },
            text = { Text(memory.text.orEmpty().ifBlank { memory.occurred_at }) },
            confirmButton = {
                TextButton({
                    scope.launch {
                        // Builds the task with the state it updates and then invokes it at once
                        // inside the coroutine.
                        DeleteMemoryTask(
                            api, memory, s.pendingDeleteMemory, s.memories, scope, s.serverUrl, s.token,
                            s.timelineRefreshing, s.timelineHasMore, s.error
                        )()
                    }
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton({ s.pendingDeleteMemory.value = null }) { Text("Cancel") } },
        )
    }
}
