/*
 * Reverse geocodes a chosen point of interest off the main thread, then replaces the location text
 * and the province, city and district with the geocoded values.
 */
package cat.memory.android

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PoiNameLocationUpdate(
    private val selected: NearbyPoi,
    private val context: Context,
    private val currentLocation: MutableState<Location?>,
    private val locationText: MutableState<String>,
    private val locationProvince: MutableState<String?>,
    private val locationCity: MutableState<String?>,
    private val locationDistrict: MutableState<String?>
) {
    suspend operator fun invoke() {
        val resolved = withContext(Dispatchers.IO) {
            reverseGeocodeLocation(context, selected.location)
        }
        val location = currentLocation.value
        // Unlike PoiLocationUpdate, locationText is not compared, since it is overwritten with the
        // resolved name; a moved location or a null result changes nothing.
        if (location != null && isSamePoint(location, selected.location) && resolved != null) {
            locationText.value = resolved.name
            locationProvince.value = resolved.province
            locationCity.value = resolved.city
            locationDistrict.value = resolved.district
        }
    }
}
