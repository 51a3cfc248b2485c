/*
 * Holds a location name with optional province, city and district parts.
 */
package cat.memory.android

data class ResolvedLocation(
    val name: String,
    val province: String?,
    val city: String?,
    val district: String?
)
