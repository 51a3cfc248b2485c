/*
 * Bundles shared URIs and text into one value.
 */
package cat.memory.android

import android.net.Uri

data class SharedContent(
    val uris: List<Uri> = emptyList(),
    val text: String? = null
) {
    /**
     * True with any URI or non-blank text; text that is null or only whitespace counts as no
     * content.
     */
    val hasContent: Boolean
        get() = uris.isNotEmpty() || !text.isNullOrBlank()
}
