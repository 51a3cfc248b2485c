/*
 * Posts a comment on a memory. On success it clears that memory's draft, closes the open comment
 * box and refreshes the timeline. On failure it only records the error message and keeps the
 * draft.
 */
package cat.memory.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import cat.memory.android.api.CreateCommentRequest
import cat.memory.android.api.MemoryApi
import cat.memory.android.api.MemoryDto
import kotlinx.coroutines.CoroutineScope

internal suspend fun postComment(
    api: MemoryApi,
    memory: MemoryDto,
    text: String,
    commentDrafts: SnapshotStateMap<Long, String>,
    activeCommentMemoryId: MutableState<Long?>,
    scope: CoroutineScope,
    serverUrl: MutableState<String>,
    token: MutableState<String>,
    timelineRefreshing: MutableState<Boolean>,
    memories: MutableState<List<MemoryDto>>,
    timelineHasMore: MutableState<Boolean>,
    error: MutableState<String?>
) {
    runCatching { api.comment(memory.id, CreateCommentRequest(text = text)) }
        .onSuccess {
            // The draft is set to an empty string, so the memory's key stays in the map.
            commentDrafts[memory.id] = ""
            activeCommentMemoryId.value = null
            // The timeline is reloaded so the new comment appears in the memory list.
            refresh(scope, serverUrl, token, timelineRefreshing, api, memories, timelineHasMore, error)
        }
        .onFailure { error.value = it.message }
}
