/*
 * Describes a file by name, byte size and URL; both flags default false.
 */
package cat.memory.android.api

data class RelatedFileDto(
    val name: String,
    val size_bytes: Long,
    val public_url: String,
    val is_original: Boolean = false,
    val is_thumbnail: Boolean = false,
)
