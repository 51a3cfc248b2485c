/*
 * Shows a full-screen viewer for a list of media. openPreview writes the list, the start index and
 * the return route into shared AppState and then switches the screen, and PreviewScreen reads
 * those values to build a horizontal pager of images and videos. On entry the screen grows from
 * the window bounds of the tile it was opened from, and on close it shrinks back toward that tile
 * before routing back. Below the pager it lists metadata rows, fetched from the server when the
 * item has a remote id and built from the item's own fields otherwise. Each video page owns an
 * ExoPlayer that is released when the page leaves composition.
 */
package cat.memory.android

import android.content.Intent
import android.net.Uri
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import cat.memory.android.api.MediaMetadataDto
import cat.memory.android.api.MemoryApi
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.launch

internal fun openPreview(s: AppState, items: List<PreviewItem>, index: Int, from: AppRoute = AppRoute.Timeline) {
    s.previewMedia.value = items
    s.previewIndex.value = index
    s.previewFrom.value = from
    // While a video from the timeline is open, its tile's badge is hidden.
    s.hiddenVideoBadgeKey.value = items.getOrNull(index)?.takeIf { from == AppRoute.Timeline && it.mediaType == "video" }?.originKey
    // The screen is switched last, so the preview composes with the list, index and return route
    // already in place.
    s.screen.value = AppRoute.Preview
}

/**
 * Builds rows in a fixed order and skips any row whose source is null. Type is always present and
 * falls back to media_type. Dimensions and Coordinates need both values, and Camera is dropped
 * when make and model are both absent. Exposure joins its parts with two spaces, so f_number 2.8
 * with iso 100 gives "f/2.8  ISO 100". Related files are appended as rows whose link is resolved
 * against serverUrl, which makes them clickable in PreviewScreen.
 */
internal fun MediaMetadataDto.toDetailRows(serverUrl: String): List<MediaDetailRow> = listOfNotNull(
    original_name?.let { MediaDetailRow("Name", it) },
    MediaDetailRow("Type", mime_type ?: media_type),
    size_bytes?.let { MediaDetailRow("Size", "$it bytes") },
    if (width != null && height != null) MediaDetailRow("Dimensions", "$width × $height") else null,
    taken_at?.let { MediaDetailRow("Taken", it) },
    listOfNotNull(camera_make, camera_model).joinToString(" ").ifBlank { null }?.let { MediaDetailRow("Camera", it) },
    lens_model?.let { MediaDetailRow("Lens", it) },
    listOfNotNull(exposure_time?.let { "$it s" }, f_number?.let { "f/$it" }, iso?.let { "ISO $it" }, focal_length?.let { "$it mm" })
        .joinToString("  ").ifBlank { null }?.let { MediaDetailRow("Exposure", it) },
    if (latitude != null && longitude != null) MediaDetailRow("Coordinates", "$latitude, $longitude") else null,
) + related_files.orEmpty().map { MediaDetailRow(it.name, "${it.size_bytes} bytes", resolveUrl(serverUrl, it.public_url)) }

/**
 * Wraps the item's own fields so that local items go through the same toDetailRows; that function
 * reads neither media_id nor storage_path.
 */
private fun PreviewItem.localDetails() = MediaMetadataDto(
    media_id = 0, media_type = mediaType, original_name = originalName, mime_type = mimeType, public_url = model.toString(),
    storage_path = null, size_bytes = sizeBytes, width = width, height = height, latitude = mediaLatitude,
    longitude = mediaLongitude, taken_at = mediaTakenAt,
)

/**
 * With an empty previewMedia, current is null, so only Close is shown and closing falls back to a
 * fade.
 */
@Composable
internal fun PreviewScreen(s: AppState, api: MemoryApi, imageLoader: ImageLoader) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = s.previewMedia.value
    // The initial page is read only when the pager state is first remembered, so later writes to
    // previewIndex do not move an open pager.
    val pager = rememberPagerState(s.previewIndex.value) { items.size }
    val current = items.getOrNull(pager.currentPage)
    // The screen grows from the tile it was opened from, and shrinks back to it on close.
    val progress = remember { Animatable(0f) }
    var frame by remember { mutableStateOf(Rect.Zero) }
    // A live resolver gives the tile's current bounds, for example after the timeline scrolled,
    // and the last recorded bounds are the fallback. Because origin follows the current page,
    // closing after a swipe shrinks toward the tile of the page being shown.
    val origin = current?.originKey?.let { s.mediaBoundsResolvers[it]?.invoke() ?: s.mediaBounds[it] }
    // Runs once when the screen enters.
    LaunchedEffect(Unit) { progress.animateTo(1f) }
    val close: () -> Unit = {
        scope.launch {
            // The screen switches only after the shrink finishes, so the animation is visible
            // before the route changes.
            progress.animateTo(0f)
            s.hiddenVideoBadgeKey.value = null
            // Only a video opened from the timeline is handed to fadingVideoBadgeKey, which
            // TimelineScreen passes on to its adapter.
            s.fadingVideoBadgeKey.value = current?.takeIf { s.previewFrom.value == AppRoute.Timeline && it.mediaType == "video" }?.originKey
            s.screen.value = s.previewFrom.value
        }
    }
    // System back goes through the same animated close.
    BackHandler(onBack = close)
    // Keyed on current, so swiping to another page restarts the load with an empty list. A failed
    // fetch posts its message to s.error and falls through to the local details.
    val details by produceState(emptyList<MediaDetailRow>(), current) {
        value = current?.remoteMediaId?.let { id ->
            runCatching { api.mediaMetadata(id) }.onFailure { s.error.value = it.message }.getOrNull()
        }?.toDetailRows(current.serverUrl.orEmpty()) ?: current?.localDetails()?.toDetailRows("").orEmpty()
    }
    Column(Modifier.fillMaxSize().onGloballyPositioned { frame = it.boundsInWindow() }.graphicsLayer {
        val p = progress.value
        // Until the first layout, frame is Rect.Zero, and this guard avoids dividing by a zero
        // width by fading instead.
        if (origin != null && frame.width > 0f) {
            // With a top-left origin, scaling and then translating by the corner offset lands the
            // column exactly on the tile. For a 100×100 tile at (40, 300) in a 1000×2000 frame at
            // (0, 0), p = 0 gives scale 0.1 × 0.05 and offset (40, 300), and p = 1 gives the
            // identity.
            transformOrigin = TransformOrigin(0f, 0f)
            scaleX = lerp(origin.width / frame.width, 1f, p)
            scaleY = lerp(origin.height / frame.height, 1f, p)
            translationX = lerp(origin.left - frame.left, 0f, p)
            translationY = lerp(origin.top - frame.top, 0f, p)
        } else {
            alpha = p
        }
    }) {
        Row {
            TextButton(close) { Text("Close") }
            if (s.previewFrom.value == AppRoute.Compose && current != null) {
                TextButton({
                    // Drops every compose entry whose key matches the shown item, then runs the
                    // same close.
                    s.composeMedia.value = s.composeMedia.value.filterNot { it.key == current.originKey }
                    close()
                }) { Text("Remove") }
            }
        }
        HorizontalPager(pager, Modifier.weight(1f)) { page ->
            val item = items[page]
            if (item.mediaType == "video") {
                VideoPage(item)
            } else {
                // Coil shows the image cached under previewPlaceholderKey while the original
                // loads.
                AsyncImage(
                    model = ImageRequest.Builder(context).data(item.originalModel)
                        .placeholderMemoryCacheKey(item.previewPlaceholderKey).build(),
                    imageLoader = imageLoader,
                    contentDescription = item.contentDescription,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Column(Modifier.padding(12.dp)) {
            details.forEach { row ->
                Text("${row.label}: ${row.value}", Modifier.clickable(enabled = row.link != null) {
                    // Only rows with a link are clickable. runCatching swallows startActivity
                    // failures such as having no app that can open the link.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(row.link))) }
                })
            }
        }
    }
}

/**
 * Each video page builds its own player inside remember, so a page recreated by the pager starts a
 * fresh player.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
private fun VideoPage(item: PreviewItem) {
    val context = LocalContext.current
    var playing by remember { mutableStateOf(false) }
    val player = remember {
        ExoPlayer.Builder(context).setMediaSourceFactory(VideoCache.mediaSourceFactory(context)).build().apply {
            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // playing is only ever set to true, so once playback starts the poster stays
                    // hidden even while paused.
                    if (isPlaying) playing = true
                }
            })
            setMediaItem(MediaItem.fromUri(item.originalModel.toString()))
            prepare()
            // Playback begins by itself as soon as prepare() has buffered enough.
            playWhenReady = true
        }
    }
    // Releases the player when the page leaves composition, for example when the pager drops an
    // offscreen page.
    DisposableEffect(player) { onDispose { player.release() } }
    Box {
        AndroidView({ SurfaceView(it).also(player::setVideoSurfaceView) }, Modifier.fillMaxSize())
        // The poster covers the surface until playback starts, with lowResModel used when the item
        // has no poster.
        if (!playing) AsyncImage(item.posterModel ?: item.lowResModel, item.contentDescription, Modifier.fillMaxSize())
    }
}
