/*
 * Builds a new SimpleDateFormat on each call, with the device's default locale and time zone.
 */
package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats a moment with a pattern. */
object DateTimeUtil {
    const val DATE_PATTERN = "dd MMM yyyy"
    /**
     * A twelve-hour time with dots, e.g. "02.30.05 PM" in an English locale.
     */
    const val TIME_PATTERN = "hh.mm.ss a"

    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
