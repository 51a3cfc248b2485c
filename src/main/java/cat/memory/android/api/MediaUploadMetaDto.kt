/*
 * Optional location and capture time sent along with uploaded media.
 */
package cat.memory.android.api

data class MediaUploadMetaDto(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val taken_at: String? = null
)
