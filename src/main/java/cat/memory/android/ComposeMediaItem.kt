/*
 * Holds one media entry keyed by a string, with an optional Uri and an optional MediaDto, both
 * null by default.
 */
package cat.memory.android

import android.net.Uri
import cat.memory.android.api.MediaDto

internal data class ComposeMediaItem(
    val key: String,
    val uri: Uri? = null,
    val media: MediaDto? = null,
)
