package cat.memory.android.api

/**
 * Sent to both create and update; occurredAt is an ISO date-time with its offset.
 */
data class CreateMemoryRequest(
    val text: String,
    val occurredAt: String,
    val timezone: String,
    val locationName: String?,
    val locationProvince: String?,
    val locationCity: String?,
    val locationDistrict: String?,
    val locationLat: Double?,
    val locationLng: Double?,
)
