/*
 * Describes one stored media item as returned by the metadata endpoint: its type, URLs and storage
 * paths, size and dimensions, location and capture time, camera settings kept as text, the raw
 * EXIF map and any related files.
 */
package cat.memory.android.api

data class MediaMetadataDto(
    val media_id: Long,
    val media_type: String,
    val original_name: String?,
    val mime_type: String?,
    val public_url: String,
    val original_public_url: String? = null,
    val storage_path: String?,
    val original_storage_path: String? = null,
    val size_bytes: Long?,
    val width: Int?,
    val height: Int?,
    val latitude: Double?,
    val longitude: Double?,
    val taken_at: String?,
    val camera_make: String? = null,
    val camera_model: String? = null,
    val lens_model: String? = null,
    val iso: String? = null,
    val exposure_time: String? = null,
    val f_number: String? = null,
    val focal_length: String? = null,
    val exif: Map<String, String>? = null,
    val related_files: List<RelatedFileDto>? = null
)
