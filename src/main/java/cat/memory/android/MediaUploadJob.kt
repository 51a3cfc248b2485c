/*
 * Groups MediaUploadFile entries under a client id and a memory id, with a job-level failed flag
 * that starts false.
 */
package cat.memory.android

internal data class MediaUploadJob(
    val clientId: Long,
    val memoryId: Long,
    val files: List<MediaUploadFile>,
    val failed: Boolean = false,
)
