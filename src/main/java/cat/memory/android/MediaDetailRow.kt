/*
 * Pairs a label with a value, plus an optional link that defaults to null.
 */
package cat.memory.android

internal data class MediaDetailRow(
    val label: String,
    val value: String,
    val link: String? = null,
)
