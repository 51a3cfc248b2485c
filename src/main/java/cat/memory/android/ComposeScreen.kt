/*
 * Builds the memory composer: a text field, date and time pickers, a place button and a
 * reorderable four-column media grid, all reading and writing fields of the shared AppState. Files
 * arrive through openNewMemory or the picker's addMedia. Both append them as uri-keyed items and
 * let their EXIF time and coordinates fill occurredAt and the place, unless the user already set
 * those by hand. A place shows first as coordinates, and the geocoded name replaces it only if the
 * lookup returns while the point is unchanged. closeComposer resets every composer field and
 * returns to the timeline, so the next opening starts blank.
 */
package cat.memory.android

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cat.memory.android.api.MediaDto
import cat.memory.android.api.MemoryApi
import cat.memory.android.api.MemoryDto
import kotlinx.coroutines.*
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyGridState
import java.time.*
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Seconds and smaller units are dropped so the composer's time matches what the minute-level
 * pickers can show and edit; for example 14:05:37.2 becomes 14:05.
 */
internal fun nowToMinute(): LocalDateTime = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)

/** Reads occurred_at, an ISO date-time with or without its offset, in the device's zone. */
internal fun String.parseMemoryDateTime(): LocalDateTime = runCatching {
    // A value with an offset is moved to the same instant in the device zone, so 10:00+02:00 on a
    // device at UTC+01:00 reads as 09:00. A value without an offset makes this parse throw and
    // falls through to the plain local parse, and a value that fits neither throws to the caller.
    OffsetDateTime.parse(this).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
}.getOrElse { LocalDateTime.parse(this) }

/**
 * Writes the local time with the device zone's offset, so parseMemoryDateTime reads it back as the
 * same local time.
 */
internal fun LocalDateTime.toRequestIsoString(): String =
    atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/**
 * The media- prefix keeps server items apart from picked files, whose keys start with uri-, so
 * distinctBy and the grid keys never mix the two.
 */
internal fun MediaDto.toComposeMediaItem() = ComposeMediaItem(key = "media-$id", media = this)

/**
 * Relative paths such as public_url are resolved against the server URL as a browser would; when
 * the server URL does not parse, the url is returned unchanged.
 */
internal fun resolveUrl(serverUrl: String, url: String): String =
    serverUrl.toHttpUrlOrNull()?.resolve(url)?.toString() ?: url

/**
 * Server media bring their id, type, size and resolved URL; a picked file has only its Uri, so its
 * type comes from its MIME type and its name from the content resolver.
 */
internal fun ComposeMediaItem.toTimelineMediaItem(context: Context, serverUrl: String): TimelineMediaItem {
    media?.let {
        val url = resolveUrl(serverUrl, it.public_url)
        return TimelineMediaItem(
            key = key, mediaType = it.media_type, model = url, previewModel = url, contentDescription = it.original_name,
            serverUrl = serverUrl, remoteMediaId = it.id, mediaDto = it, width = it.width, height = it.height,
            previewPlaceholderKey = "tile-$key",
        )
    }
    // Without a Uri the key itself becomes the model, so the item still has a non-null model.
    val model: Any = uri ?: key
    return TimelineMediaItem(key, mediaTypeOf(uri?.let { context.mimeTypeOf(it) }), model, model, contentDescription = uri?.let { context.displayNameOf(it) })
}

/**
 * The tile size arrives as a plain number of dp and is turned into Dp for the overload that takes
 * the item.
 */
internal fun TimelineMediaItem.modelForTile(tileSize: Float): Any = modelForTile(this, tileSize.dp)

/**
 * Prefers the server's original name, then the picked file's display name, then the key.
 */
internal fun TimelineMediaItem.fileDisplayLabel(context: Context): String =
    mediaDto?.original_name ?: (model as? Uri)?.let { context.displayNameOf(it) } ?: key

@Composable
internal fun AddMediaTile(onAddMedia: () -> Unit, enabled: Boolean) {
    // A square tile in the primary container colour; taps reach onAddMedia only while enabled is
    // true.
    Box(
        Modifier.fillMaxWidth().aspectRatio(1f).background(MaterialTheme.colorScheme.primaryContainer)
            .clickable(enabled = enabled, onClick = onAddMedia),
        contentAlignment = Alignment.Center,
    ) {
        Text("+ Add", color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

internal fun closeComposer(
    scope: CoroutineScope,
    screen: MutableState<AppRoute>,
    draft: MutableState<String>,
    composeMedia: MutableState<List<ComposeMediaItem>>,
    occurredAt: MutableState<LocalDateTime>,
    occurredAtManuallyEdited: MutableState<Boolean>,
    editingMemoryId: MutableState<Long?>,
    editingMemory: MutableState<MemoryDto?>,
    previewMedia: MutableState<List<PreviewItem>>,
    currentLocation: MutableState<Location?>,
    locationText: MutableState<String>,
    locationProvince: MutableState<String?>,
    locationCity: MutableState<String?>,
    locationDistrict: MutableState<String?>,
    locationManuallyEdited: MutableState<Boolean>,
    locationFromMedia: MutableState<Boolean>,
    locationStatus: MutableState<String?>,
    previewIndex: MutableState<Int>,
    error: MutableState<String?>,
    composeGridState: LazyGridState
) {
    // Each field goes back to what a fresh AppState holds, except occurredAt, which takes the
    // current minute rather than the time the state was made.
    draft.value = ""
    composeMedia.value = emptyList()
    occurredAt.value = nowToMinute()
    occurredAtManuallyEdited.value = false
    editingMemoryId.value = null
    editingMemory.value = null
    previewMedia.value = emptyList()
    currentLocation.value = null
    locationText.value = ""
    locationProvince.value = null
    locationCity.value = null
    locationDistrict.value = null
    locationManuallyEdited.value = false
    locationFromMedia.value = false
    locationStatus.value = null
    previewIndex.value = 0
    error.value = null
    // A request, not a scroll: the grid may already have left the screen when this runs.
    composeGridState.requestScrollToItem(0)
    // The route changes last, after every field has already been reset.
    screen.value = AppRoute.Timeline
}

/**
 * Passes the AppState fields in closeComposer's parameter order; a new composer field has to be
 * added in both places to be reset here.
 */
internal fun AppState.closeComposer(scope: CoroutineScope) = closeComposer(
    scope, screen, draft, composeMedia, occurredAt, occurredAtManuallyEdited, editingMemoryId, editingMemory, previewMedia,
    currentLocation, locationText, locationProvince, locationCity, locationDistrict, locationManuallyEdited,
    locationFromMedia, locationStatus, previewIndex, error, composeGridState
)

/**
 * Shared content always starts a new memory: an open edit is closed first and its unsaved changes
 * are lost. An unfinished new draft keeps its media, has its text replaced and gets the new files
 * appended.
 */
internal fun openNewMemory(s: AppState, context: Context, scope: CoroutineScope, text: String, uris: List<Uri>) {
    if (s.editingMemoryId.value != null) s.closeComposer(scope)
    s.draft.value = text
    // A time the user picked stays; otherwise the clock is read again, and addMedia may then
    // replace that time with a file's EXIF time.
    if (!s.occurredAtManuallyEdited.value) s.occurredAt.value = nowToMinute()
    addMedia(s, context, scope, uris)
    s.screen.value = AppRoute.Compose
}

/** Appends files to the grid; their EXIF time and place fill what was not set by hand. */
internal fun addMedia(s: AppState, context: Context, scope: CoroutineScope, uris: List<Uri>) {
    if (uris.isEmpty()) return
    // Keys are built from the Uri, so picking the same file twice leaves one tile; distinctBy
    // keeps the first, earlier position.
    s.composeMedia.value = (s.composeMedia.value + uris.map { ComposeMediaItem("uri-$it", uri = it) }).distinctBy { it.key }
    // EXIF is read synchronously on the caller's thread, once for each new file.
    val metas = uris.map { context.exifMeta(it) }
    if (!s.occurredAtManuallyEdited.value) {
        // Only the first file in pick order that has a taken time counts.
        metas.firstNotNullOfOrNull { it.taken_at }?.let { s.occurredAt.value = it.parseMemoryDateTime() }
    }
    if (!s.locationManuallyEdited.value) {
        // The same rule holds for the place: the first file with both coordinates wins, and a file
        // with only one coordinate is skipped.
        metas.firstNotNullOfOrNull { locationFromMemory(it.latitude, it.longitude) }?.let {
            s.locationFromMedia.value = true
            resolvePlace(s, context, scope, it)
        }
    }
}

/** Takes the point with its coordinates as text, then the geocoder's name if the point is still the same. */
internal fun resolvePlace(s: AppState, context: Context, scope: CoroutineScope, location: Location) {
    // The point and its coordinate text are set at once, so the place is usable even when the
    // geocoder finds nothing.
    s.currentLocation.value = location
    s.locationText.value = location.formatLocation()
    s.locationStatus.value = "Finding the place…"
    scope.launch {
        // The lookup runs on the IO dispatcher because geocoding can block; the code after it
        // continues on the scope's dispatcher.
        val resolved = withContext(Dispatchers.IO) { ReverseGeocodeTask(context, location)() }
        val current = s.currentLocation.value
        // If another point was chosen while this lookup ran, currentLocation has moved and this
        // older name is dropped, so a slow answer never overwrites a newer choice.
        if (resolved != null && current != null && isSamePoint(current, location)) {
            s.locationText.value = resolved.name
            s.locationProvince.value = resolved.province
            s.locationCity.value = resolved.city
            s.locationDistrict.value = resolved.district
        }
        // The status clears whether or not a name was found; on failure the coordinate text stays.
        s.locationStatus.value = null
    }
}

/**
 * Any exception from the location manager, for example when neither location permission was
 * granted, is caught by runCatching and ends as a null location.
 */
@SuppressLint("MissingPermission")
internal fun locateDevice(s: AppState, context: Context, scope: CoroutineScope) {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Takes the last fix of the first enabled provider that has one. No new fix is requested, so
    // the point can be old.
    val location = runCatching { manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) } }.getOrNull()
    if (location == null) s.locationStatus.value = "Location unavailable" else resolvePlace(s, context, scope, location)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ComposeScreen(s: AppState, api: MemoryApi, scope: CoroutineScope) {
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { addMedia(s, context, scope, it) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        locateDevice(s, context, scope)
    }
    // Runs once each time the composer is entered. Only a new memory whose place is still empty,
    // whether typed, taken from a file or located, asks for the device location.
    LaunchedEffect(Unit) {
        if (s.editingMemoryId.value == null && !s.locationManuallyEdited.value && !s.locationFromMedia.value && s.currentLocation.value == null) {
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            // Fine or coarse access alone is enough to read the last known location. Without
            // either, the system prompt appears, and its result calls locateDevice whatever the
            // user answered.
            if (permissions.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                locateDevice(s, context, scope)
            } else {
                permission.launch(permissions)
            }
        }
    }
    // Which dialog is open: "date", "time", or null for none.
    var picking by remember { mutableStateOf<String?>(null) }
    // Moves the dragged item to its new index in composeMedia, the list the grid shows. The add
    // tile comes after the list and is not a reorderable item.
    val reorder = rememberReorderableLazyGridState(s.composeGridState) { from, to ->
        s.composeMedia.value = s.composeMedia.value.toMutableList().apply { add(to.index, removeAt(from.index)) }
    }
    // While publishing, the tiles, the add tile and Publish stop responding, so the selection
    // stays as it was sent.
    val enabled = !s.publishing.value
    Column(Modifier.padding(12.dp)) {
        Text(if (s.editingMemoryId.value == null) "New memory" else "Edit memory", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(s.draft.value, { s.draft.value = it }, Modifier.fillMaxWidth(), label = { Text("What happened?") })
        Row {
            TextButton({ picking = "date" }) { Text(s.occurredAt.value.toLocalDate().toString()) }
            TextButton({ picking = "time" }) { Text(s.occurredAt.value.toLocalTime().toString()) }
        }
        TextButton({ s.screen.value = AppRoute.LocationPicker }) {
            // While a lookup runs, the status shows here; otherwise the place text, or a prompt
            // when the text is blank.
            Text(s.locationStatus.value ?: s.locationText.value.ifBlank { "Add a place" })
        }
        BoxWithConstraints(Modifier.weight(1f)) {
            // Four equal columns, so each tile is a quarter of the width, for example 90 dp in a
            // 360 dp wide box. The same size goes to the tiles and to the preview items.
            val tileSize = maxWidth.value / 4
            LazyVerticalGrid(GridCells.Fixed(4), state = s.composeGridState) {
                // Items are keyed by their media- or uri- key, so a tile keeps its state while it
                // is dragged to another index.
                items(s.composeMedia.value, key = { it.key }, contentType = ComposeMediaGridItemsDefault) { item ->
                    val gridItem = this
                    // The preview list is built from every item in the grid, and the tapped item's
                    // index in composeMedia picks where it opens.
                    ReorderableItem(reorder, key = item.key) { isDragging ->
                        ComposeMediaGridItemContent(gridItem, enabled, { opened ->
                            openPreview(
                                s,
                                s.composeMedia.value.map { it.toTimelineMediaItem(context, s.serverUrl.value).toPreviewItem(s.editingMemory.value, tileSize.dp) },
                                s.composeMedia.value.indexOf(opened),
                                AppRoute.Compose,
                            )
                        }, item, context, s.serverUrl.value, tileSize)(this, isDragging)
                    }
                }
                // The picker accepts any MIME type, and its result goes through addMedia.
                item { ComposeMediaGridAddContent({ picker.launch(arrayOf("*/*")) }, enabled)(this) }
            }
        }
        Row {
            Button({
                // Publishing is launched on the screen's scope, with the AppState fields passed
                // one by one.
                scope.launch {
                    publishMemory(
                        s.publishing, s.composeMedia, s.editingMemoryId, s.editingMemory, api, s.draft, s.occurredAt,
                        s.locationText, s.locationProvince, s.locationCity, s.locationDistrict, s.currentLocation, context,
                        scope, s.screen, s.occurredAtManuallyEdited, s.previewMedia, s.locationManuallyEdited,
                        s.locationFromMedia, s.locationStatus, s.previewIndex, s.error, s.composeGridState, s.memories,
                        s.serverUrl, s.token, s.timelineRefreshing, s.timelineHasMore, s.uploadParallelism, s.mediaUploadJobs
                    )
                }
            }, enabled = enabled) { Text("Publish") }
            // Cancel discards the draft without asking.
            TextButton({ s.closeComposer(scope) }) { Text("Cancel") }
        }
    }
    if (picking == "date") {
        // The picker works in UTC milliseconds, so the local date is given as UTC midnight of that
        // date.
        val state = rememberDatePickerState(s.occurredAt.value.toLocalDate().atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
        DatePickerDialog({ picking = null }, confirmButton = {
            TextButton({
                state.selectedDateMillis?.let {
                    // Dividing the picker's UTC-midnight value by the 86,400,000 milliseconds of a
                    // day gives back an epoch day, and the time of day already chosen is kept.
                    // Confirming with no date selected changes nothing.
                    s.occurredAt.value = LocalDate.ofEpochDay(it / 86_400_000L).atTime(s.occurredAt.value.toLocalTime())
                    s.occurredAtManuallyEdited.value = true
                }
                picking = null
            }) { Text("OK") }
        }) { DatePicker(state) }
    }
    if (picking == "time") {
        // Starts at the current hour and minute; confirming changes only those two and keeps the
        // date.
        val state = rememberTimePickerState(s.occurredAt.value.hour, s.occurredAt.value.minute)
        AlertDialog({ picking = null }, confirmButton = {
            TextButton({
                s.occurredAt.value = s.occurredAt.value.withHour(state.hour).withMinute(state.minute)
                s.occurredAtManuallyEdited.value = true
                picking = null
            }) { Text("OK") }
        }, text = { TimePicker(state) })
    }
}
