/*
 * Deletes one memory through the API and mirrors the result in shared Compose state. On success it
 * clears the pending-delete selection, removes the memory from the local list and calls refresh
 * with the timeline state; on failure only error is set to the exception message.
 */
package cat.memory.android

import androidx.compose.runtime.MutableState
import cat.memory.android.api.MemoryApi
import cat.memory.android.api.MemoryDto
import kotlinx.coroutines.CoroutineScope

internal class DeleteMemoryTask(
    private val api: MemoryApi,
    private val memoryToDelete: MemoryDto,
    private val pendingDeleteMemory: MutableState<MemoryDto?>,
    private val memories: MutableState<List<MemoryDto>>,
    private val scope: CoroutineScope,
    private val serverUrl: MutableState<String>,
    private val token: MutableState<String>,
    private val timelineRefreshing: MutableState<Boolean>,
    private val timelineHasMore: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
    suspend operator fun invoke() {
        runCatching { api.deleteMemory(memoryToDelete.id) }
            .onSuccess {
                pendingDeleteMemory.value = null
                // Drops every entry with the deleted id, so the list already excludes it before
                // refresh is called.
                memories.value = memories.value.filterNot { it.id == memoryToDelete.id }
                refresh(scope, serverUrl, token, timelineRefreshing, api, memories, timelineHasMore, error)
            }
            .onFailure { error.value = it.message }
    }
}
