/*
 * Loads a memory into the caller's compose-screen state so it can be edited, then switches the
 * route to the compose screen. The full memory is fetched through the API first, and its text,
 * media, time and location fields are copied into the shared MutableState holders. The route
 * changes only after every field has been set.
 */
package cat.memory.android

import android.location.Location
import androidx.compose.runtime.MutableState
import cat.memory.android.api.MemoryApi
import cat.memory.android.api.MemoryDto
import java.time.LocalDateTime

internal suspend fun loadMemoryForEdit(
    api: MemoryApi,
    memory: MemoryDto,
    error: MutableState<String?>,
    editingMemoryId: MutableState<Long?>,
    editingMemory: MutableState<MemoryDto?>,
    draft: MutableState<String>,
    composeMedia: MutableState<List<ComposeMediaItem>>,
    occurredAt: MutableState<LocalDateTime>,
    occurredAtManuallyEdited: MutableState<Boolean>,
    currentLocation: MutableState<Location?>,
    locationText: MutableState<String>,
    locationProvince: MutableState<String?>,
    locationCity: MutableState<String?>,
    locationDistrict: MutableState<String?>,
    locationManuallyEdited: MutableState<Boolean>,
    locationFromMedia: MutableState<Boolean>,
    locationStatus: MutableState<String?>,
    screen: MutableState<AppRoute>
) {
    // Clears any earlier error, so only a failure from this load is shown.
    error.value = null
    // If the detail request fails, edit the copy already shown in the timeline.
    val detail = runCatching { api.memory(memory.id) }.getOrElse {
        // The failure message is kept, but loading goes on with the fallback copy instead of
        // stopping.
        error.value = it.message
        memory
    }
    editingMemoryId.value = detail.id
    editingMemory.value = detail
    draft.value = detail.text.orEmpty()
    composeMedia.value = detail.media.orEmpty().map { it.toComposeMediaItem() }
    // Seconds and nanoseconds are dropped, so 14:05:37.123 becomes 14:05:00.
    occurredAt.value = detail.occurred_at.parseMemoryDateTime().withSecond(0).withNano(0)
    // Both the time and the location are flagged as edited by hand, because they come from the
    // saved memory.
    occurredAtManuallyEdited.value = true
    currentLocation.value = locationFromMemory(detail.latitude, detail.longitude)
    // The saved place name wins; without one, the coordinates are formatted, and without those the
    // text is empty.
    locationText.value = detail.location_name ?: currentLocation.value?.formatLocation().orEmpty()
    locationProvince.value = detail.province
    locationCity.value = detail.city
    locationDistrict.value = detail.district
    locationManuallyEdited.value = true
    locationFromMedia.value = false
    locationStatus.value = null
    screen.value = AppRoute.Compose
}
