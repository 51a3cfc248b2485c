/*
 * One page of memories, its limit, and an optional string offset.
 */
package cat.memory.android.api

data class MemoryListResponse(
    val items: List<MemoryDto>,
    val limit: Int,
    val offset: String? = null,
)
