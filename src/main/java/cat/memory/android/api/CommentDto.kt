package cat.memory.android.api

/**
 * A comment on the memory memory_id, written by user.
 */
data class CommentDto(
    val id: Long,
    val memory_id: Long,
    val text: String,
    val created_at: String,
    val user: UserDto,
)
