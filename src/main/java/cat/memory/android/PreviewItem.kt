/*
 * Carries the fields that describe one media item in a preview, as a data class value.
 */
package cat.memory.android

/**
 * Only model, mediaType and contentDescription must be passed; originalModel defaults to the same
 * object as model, and every other field defaults to null.
 */
data class PreviewItem(
    val model: Any,
    val originalModel: Any = model,
    val mediaType: String,
    val contentDescription: String?,
    val originKey: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val filePath: String? = null,
    val sizeBytes: Long? = null,
    val mimeType: String? = null,
    val originalName: String? = null,
    val memoryOccurredAt: String? = null,
    val memoryTimeZone: String? = null,
    val memoryLatitude: Double? = null,
    val memoryLongitude: Double? = null,
    val mediaLatitude: Double? = null,
    val mediaLongitude: Double? = null,
    val mediaTakenAt: String? = null,
    val serverUrl: String? = null,
    val remoteMediaId: Long? = null,
    val lowResModel: Any? = null,
    val closeModel: Any? = null,
    val posterModel: Any? = null,
    val previewPlaceholderKey: String? = null
)
