/*
 * Tracks one file by client id and Uri, with progress starting at 0f, an optional MediaDto and a
 * failed flag that starts false.
 */
package cat.memory.android

import android.net.Uri
import cat.memory.android.api.MediaDto

internal data class MediaUploadFile(
    val clientId: Long,
    val uri: Uri,
    val progress: Float = 0f,
    val media: MediaDto? = null,
    val failed: Boolean = false,
)
