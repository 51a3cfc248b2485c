/*
 * Publishes the composer's contents as a memory. It builds a request from the composer state and
 * either creates a new memory or updates the one being edited. For an edit, it then reconciles the
 * media through saveEditedMedia before closing the composer. After a successful save, the memory
 * goes to the top of the timeline list and a refresh starts; for a new memory, the selected media
 * URIs are handed to startBackgroundUpload. The publishing flag is set true on entry and reset to
 * false on every success and failure path, and each failure is written to error and logged.
 */
package cat.memory.android

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import cat.memory.android.api.CreateMemoryRequest
import cat.memory.android.api.MemoryApi
import cat.memory.android.api.MemoryDto
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDateTime
import java.time.ZoneId

internal suspend fun publishMemory(
    publishing: MutableState<Boolean>,
    composeMedia: MutableState<List<ComposeMediaItem>>,
    editingMemoryId: MutableState<Long?>,
    editingMemory: MutableState<MemoryDto?>,
    api: MemoryApi,
    draft: MutableState<String>,
    occurredAt: MutableState<LocalDateTime>,
    locationText: MutableState<String>,
    locationProvince: MutableState<String?>,
    locationCity: MutableState<String?>,
    locationDistrict: MutableState<String?>,
    currentLocation: MutableState<Location?>,
    context: Context,
    scope: CoroutineScope,
    screen: MutableState<AppRoute>,
    occurredAtManuallyEdited: MutableState<Boolean>,
    previewMedia: MutableState<List<PreviewItem>>,
    locationManuallyEdited: MutableState<Boolean>,
    locationFromMedia: MutableState<Boolean>,
    locationStatus: MutableState<String?>,
    previewIndex: MutableState<Int>,
    error: MutableState<String?>,
    composeMediaGridState: LazyGridState,
    memories: MutableState<List<MemoryDto>>,
    serverUrl: MutableState<String>,
    token: MutableState<String>,
    timelineRefreshing: MutableState<Boolean>,
    timelineHasMore: MutableState<Boolean>,
    uploadParallelism: MutableState<Int>,
    mediaUploadJobs: MutableState<List<MediaUploadJob>>
) {
    publishing.value = true
    // The selected media and the editing id are read once, before any suspension. The request
    // branch and the media steps then use publish-time values even if these state objects change
    // during the network calls.
    val selectedMedia = composeMedia.value
    val editingId = editingMemoryId.value
    // 编辑模式下保留原 media 列表，交给 saveEditedMedia 与所选媒体一起处理；新建模式为空列表。
    val originalMedia = editingMemory.value?.media.orEmpty()
    // Any exception from building the request or from the create/update call goes to the outer
    // onFailure. In that case nothing has been saved and the composer stays open.
    runCatching {
        val request = CreateMemoryRequest(
            text = draft.value,
            occurredAt = occurredAt.value.toRequestIsoString(),
            timezone = ZoneId.systemDefault().id,
            locationName = locationText.value.takeIf { it.isNotBlank() },
            locationProvince = locationProvince.value,
            locationCity = locationCity.value,
            locationDistrict = locationDistrict.value,
            locationLat = currentLocation.value?.latitude,
            locationLng = currentLocation.value?.longitude
        )
        // A null editing id selects create; otherwise the memory with that id is updated. Either
        // call returns the MemoryDto whose id the later steps use.
        if (editingId == null) api.createMemory(request) else api.updateMemory(editingId, request)
    }.onSuccess { memory ->
        Log.d("MemoryApp", "publish ${if (editingId == null) "create" else "update"} success, memoryId=${memory.id}")
        // A separate runCatching means a media failure is reported on its own. By that point the
        // memory text and metadata are already saved on the server.
        runCatching {
            if (editingId != null) {
                saveEditedMedia(
                    api = api,
                    context = context,
                    memoryId = memory.id,
                    originalMedia = originalMedia,
                    selectedMedia = selectedMedia
                )
            } else {
                // New memories skip media here; their media is uploaded afterwards in the
                // background against memory.id.
                memory
            }
        }.onSuccess { savedMemory ->
            publishing.value = false
            closeComposer(
                scope = scope,
                screen = screen,
                draft = draft,
                composeMedia = composeMedia,
                occurredAt = occurredAt,
                occurredAtManuallyEdited = occurredAtManuallyEdited,
                editingMemoryId = editingMemoryId,
                editingMemory = editingMemory,
                previewMedia = previewMedia,
                currentLocation = currentLocation,
                locationText = locationText,
                locationProvince = locationProvince,
                locationCity = locationCity,
                locationDistrict = locationDistrict,
                locationManuallyEdited = locationManuallyEdited,
                locationFromMedia = locationFromMedia,
                locationStatus = locationStatus,
                previewIndex = previewIndex,
                error = error,
                composeGridState = composeMediaGridState
            )
            // distinctBy keeps the first occurrence. If the list already holds id 5 and the saved
            // memory is id 5, the fresh copy at the front stays and the old entry is dropped.
            memories.value = (listOf(savedMemory) + memories.value).distinctBy { it.id }
            refresh(scope, serverUrl, token, timelineRefreshing, api, memories, timelineHasMore, error)
            if (editingId == null) {
                // mapNotNull drops selected items that have no uri, so only items with a URI are
                // uploaded.
                startBackgroundUpload(
                    scope = scope,
                    uploadParallelism = uploadParallelism,
                    mediaUploadJobs = mediaUploadJobs,
                    api = api,
                    context = context,
                    error = error,
                    serverUrl = serverUrl,
                    token = token,
                    timelineRefreshing = timelineRefreshing,
                    memories = memories,
                    timelineHasMore = timelineHasMore,
                    memoryId = memory.id,
                    uris = selectedMedia.mapNotNull { it.uri }
                )
            }
        }.onFailure {
            // The composer is left open with its contents, and publishing is cleared so the user
            // can try again.
            error.value = it.message
            publishing.value = false
            Log.e("MemoryApp", "post-publish media handling failed", it)
        }
    }.onFailure {
        error.value = it.message
        publishing.value = false
        Log.e("MemoryApp", "publish failed", it)
    }
}
