/*
 * Handles a memory's place: making Location values, formatting and comparing them, and asking the
 * device Geocoder for a name or nearby places. LocationPickerScreen lets the user type a place or
 * choose one near currentLocation, looking the list up again whenever that point changes.
 * MapPickerScreen turns a tap into a point offset from a fixed centre. Both screens write the
 * chosen point and its text into AppState and mark the place as set by hand, so EXIF no longer
 * replaces it. They then launch an update for the new point and return to the composer.
 */
package cat.memory.android

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.*
import java.util.Locale
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.roundToInt

/** Degrees of latitude and longitude per pixel of the stand-in map surface. */
private const val MAP_DEGREES_PER_PIXEL = 0.00001

/**
 * A point needs both coordinates; with either one missing there is none. The provider name is only
 * a label.
 */
internal fun locationFromMemory(latitude: Double?, longitude: Double?): Location? =
    if (latitude == null || longitude == null) null else Location("memory").apply {
        this.latitude = latitude
        this.longitude = longitude
    }

/**
 * Five decimals with a dot whatever the device locale, so a latitude of 12.345678 prints as
 * 12.34568.
 */
internal fun Location.formatLocation(): String = String.format(Locale.US, "%.5f, %.5f", latitude, longitude)

/**
 * A difference under 1e-7 degrees on both axes counts as the same point, well below the five
 * decimals that are shown.
 */
internal fun isSamePoint(a: Location, b: Location): Boolean =
    abs(a.latitude - b.latitude) < 1e-7 && abs(a.longitude - b.longitude) < 1e-7

/**
 * The best name first: the feature name, the first address line, the locality, and the coordinates
 * when none of these is set.
 */
private fun Address.placeName(): String = featureName ?: getAddressLine(0) ?: locality ?: "$latitude, $longitude"

/**
 * Weak keys let an entry go once nothing else holds its context.
 */
private val geocoders = WeakHashMap<Context, Geocoder>()

/** One Geocoder for the app, so every lookup asks the same device geocoder. */
internal fun Context.geocoder(): Geocoder = synchronized(geocoders) { geocoders.getOrPut(applicationContext) { Geocoder(applicationContext) } }

@Suppress("DEPRECATION")
private fun geocode(context: Context, location: Location, count: Int): List<Address> =
    runCatching { context.geocoder().getFromLocation(location.latitude, location.longitude, count) }.getOrNull().orEmpty()

/**
 * Keeps only the first match, whose admin area, locality and sub-locality become province, city
 * and district.
 */
internal fun reverseGeocodeLocation(context: Context, location: Location): ResolvedLocation? =
    geocode(context, location, 1).firstOrNull()?.let { ResolvedLocation(it.placeName(), it.adminArea, it.locality, it.subLocality) }

/** The geocoder's places around the point, nearest first. */
internal fun nearbyPois(context: Context, location: Location): List<NearbyPoi> = geocode(context, location, 10).map {
    // An address without coordinates is placed at the query point, with a distance of 0.
    val point = locationFromMemory(it.latitude, it.longitude) ?: location
    NearbyPoi(it.placeName(), it.getAddressLine(0), location.distanceTo(point).roundToInt(), it.adminArea, it.locality, it.subLocality, point)
}.sortedBy { it.distance }

@Composable
internal fun LocationPickerScreen(s: AppState, scope: CoroutineScope) {
    val context = LocalContext.current
    val location = s.currentLocation.value
    // Loaded on IO again whenever currentLocation changes; with no point the list is empty.
    val pois by produceState(emptyList<NearbyPoi>(), location) {
        value = if (location == null) emptyList() else withContext(Dispatchers.IO) { nearbyPois(context, location) }
    }
    Column(Modifier.padding(12.dp)) {
        OutlinedTextField(s.locationText.value, {
            s.locationText.value = it
            // Typing marks the place as set by hand, so files added later do not replace it.
            s.locationManuallyEdited.value = true
        }, Modifier.fillMaxWidth(), label = { Text("Place") })
        Row {
            TextButton({ s.screen.value = AppRoute.MapPicker }) { Text("Pick on map") }
            TextButton({ s.screen.value = AppRoute.Compose }) { Text("Done") }
        }
        LazyColumn {
            items(pois) { poi ->
                Column(Modifier.fillMaxWidth().clickable {
                    // The tapped place's point and name apply at once, before the launched update
                    // runs and before the screen changes.
                    s.currentLocation.value = poi.location
                    s.locationText.value = poi.name
                    s.locationManuallyEdited.value = true
                    scope.launch {
                        PoiLocationUpdate(poi, context, s.currentLocation, s.locationText, s.locationProvince, s.locationCity, s.locationDistrict)()
                    }
                    s.screen.value = AppRoute.Compose
                }.padding(vertical = 8.dp)) {
                    Text(poi.name)
                    Text(listOfNotNull(poi.address, poi.distance?.let { "$it m" }).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Stand-in for a map view: a plain surface centred on the current point, where a tap marks a point.
 */
@Composable
internal fun MapPickerScreen(s: AppState, scope: CoroutineScope) {
    val context = LocalContext.current
    // The centre is fixed when the screen first composes; with no point yet it is 0, 0.
    val centre = remember { s.currentLocation.value ?: locationFromMemory(0.0, 0.0)!! }
    var mark by remember { mutableStateOf<Offset?>(null) }
    var picked by remember { mutableStateOf<Location?>(null) }
    val density = LocalDensity.current
    Column(Modifier.padding(12.dp)) {
        Text(picked?.formatLocation() ?: "Tap the map to pick a point")
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().background(Color(0xFFCFE3C8))) {
            // The size in pixels, the same unit as the taps, so each tap can be measured from the
            // middle.
            val size = with(density) { Offset(maxWidth.toPx(), maxHeight.toPx()) }
            Box(Modifier.fillMaxSize().pointerInput(Unit) {
                detectTapGestures { tap ->
                    mark = tap
                    // Moving down lowers the latitude and moving right raises the longitude: a tap
                    // 100 px right of the middle and 50 px below it, with the centre at 10.0,
                    // 20.0, gives 9.9995, 20.001.
                    picked = locationFromMemory(
                        centre.latitude - (tap.y - size.y / 2) * MAP_DEGREES_PER_PIXEL,
                        centre.longitude + (tap.x - size.x / 2) * MAP_DEGREES_PER_PIXEL
                    )
                }
            })
            mark?.let {
                // An 8 dp red dot centred on the tap, shifted up and left by half its size.
                Box(Modifier.offset { IntOffset(it.x.roundToInt() - 4.dp.roundToPx(), it.y.roundToInt() - 4.dp.roundToPx()) }.size(8.dp).clip(CircleShape).background(Color.Red))
            }
        }
        // The button stays disabled until a point is tapped; confirming applies it like a chosen
        // place.
        Button({
            picked?.let { point ->
                s.currentLocation.value = point
                s.locationText.value = point.formatLocation()
                s.locationManuallyEdited.value = true
                // The name starts as the coordinates, with no address, distance or region.
                val selected = NearbyPoi(point.formatLocation(), null, null, null, null, null, point)
                scope.launch {
                    PoiNameLocationUpdate(selected, context, s.currentLocation, s.locationText, s.locationProvince, s.locationCity, s.locationDistrict)()
                }
                s.screen.value = AppRoute.Compose
            }
        }, enabled = picked != null) { Text("Use this point") }
    }
}
