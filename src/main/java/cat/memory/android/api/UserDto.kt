/*
 * Pairs a numeric user id with a username; both are required.
 */
package cat.memory.android.api

data class UserDto(
    val id: Long,
    val username: String,
)
