package cat.memory.android.api

/**
 * One stored media file of a memory; snake_case matches the JSON keys.
 */
data class MediaDto(
    val id: Long,
    val media_type: String,
    val public_url: String,
    val original_name: String?,
    val mime_type: String?,
    val size_bytes: Long?,
    val width: Int? = null,
    val height: Int? = null,
)
