/*
 * Credentials body sent to both the register and login routes.
 */
package cat.memory.android.api

data class AuthRequest(
    val username: String,
    val password: String,
)
