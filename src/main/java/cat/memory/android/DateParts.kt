/*
 * Groups four display strings for one date: day, month, time and a relative form.
 */
package cat.memory.android

internal data class DateParts(
    val day: String,
    val month: String,
    val time: String,
    val relative: String,
)
