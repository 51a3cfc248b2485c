/*
 * Carries only a list of media ids, kept in list order.
 */
package cat.memory.android.api

data class UpdateMediaOrderRequest(
    val mediaIds: List<Long>,
)
