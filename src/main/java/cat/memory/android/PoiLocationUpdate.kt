/*
 * Fills in province, city and district for a chosen nearby point by reverse geocoding its location
 * on the IO dispatcher. The displayed name is left as it is, and the result is applied only if the
 * selection still matches once the lookup returns.
 */
package cat.memory.android

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PoiLocationUpdate(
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
        // Read after the lookup, because the user may have picked another place meanwhile; a late
        // result would otherwise overwrite the newer choice.
        val location = currentLocation.value
        // Only apply the result if the selection is still the same point and name
        if (
            location != null &&
            isSamePoint(location, selected.location) &&
            locationText.value == selected.name &&
            resolved != null
        ) {
            // A null result, or a point or name that no longer matches, leaves all three fields
            // unchanged.
            locationProvince.value = resolved.province
            locationCity.value = resolved.city
            locationDistrict.value = resolved.district
        }
    }
}
