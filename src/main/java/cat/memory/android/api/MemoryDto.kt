/*
 * Holds one memory as plain values: optional text, timestamps kept as unparsed strings, place
 * names and coordinates, plus optional media and comment lists.
 */
package cat.memory.android.api

data class MemoryDto(
    val id: Long,
    val text: String?,
    val occurred_at: String,
    val time_zone: String? = null,
    val created_at: String,
    val updated_at: String,
    val location_name: String?,
    val province: String? = null,
    val city: String? = null,
    val district: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val media: List<MediaDto>? = null,
    val comments: List<CommentDto>? = null,
)
