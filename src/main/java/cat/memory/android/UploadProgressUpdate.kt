/*
 * Sets the progress of one file, found by job id and client id, in the upload job list, and clears
 * its failed flag.
 */
package cat.memory.android

import androidx.compose.runtime.MutableState

internal class UploadProgressUpdate(
    private val jobId: Long,
    private val file: MediaUploadFile,
    private val progress: Float,
    private val mediaUploadJobs: MutableState<List<MediaUploadJob>>
) {
    operator fun invoke() {
        updateUploadFile(mediaUploadJobs, jobId, file.clientId) { it.copy(progress = progress, failed = false) }
    }
}
