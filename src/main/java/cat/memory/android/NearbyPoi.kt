/*
 * Describes a nearby place by name and Location, with an optional address, integer distance,
 * province, city and district.
 */
package cat.memory.android

import android.location.Location

internal data class NearbyPoi(
    val name: String,
    val address: String?,
    val distance: Int?,
    val province: String?,
    val city: String?,
    val district: String?,
    val location: Location,
)
