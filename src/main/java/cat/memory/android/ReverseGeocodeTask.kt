/*
 * Wraps reverseGeocodeLocation for one fixed context and location as a suspend call, returning its
 * nullable result.
 */
package cat.memory.android

import android.content.Context
import android.location.Location

internal class ReverseGeocodeTask(
    private val context: Context,
    private val location: Location
) {
    suspend operator fun invoke(): ResolvedLocation? {
        return reverseGeocodeLocation(context, location)
    }
}
