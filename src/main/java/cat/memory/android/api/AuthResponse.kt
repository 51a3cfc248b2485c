package cat.memory.android.api

/**
 * The token is sent back as "Authorization: Bearer <token>" on every other call.
 */
data class AuthResponse(
    val token: String,
    val user: UserDto,
)
