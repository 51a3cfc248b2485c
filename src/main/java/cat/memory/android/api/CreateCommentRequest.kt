/*
 * Body of a new comment; the stub rejects blank text with 400.
 */
package cat.memory.android.api

data class CreateCommentRequest(
    val text: String,
)
