package helpers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Rewrites the backend's times (UTC, in a pattern given) in the device's time zone and locale. */
object DateTimeFormatter {

    /** A date with its time, e.g. "05 Mar 2024, 02:30 PM". */
    const val DISPLAY_DATE_FORMAT = "dd MMM yyyy, hh:mm a"

    /** The day alone, e.g. "05 Mar 2024"; today's date is written the same way. */
    const val DISPLAY_TIME_FORMAT = "dd MMM yyyy"

    /** The time read with inPattern (UTC) written with outPattern; the text as given when it does not parse. */
    fun formatDate(time: String?, inPattern: String, outPattern: String): String {
        if (time == null) return ""
        return try {
            val input = SimpleDateFormat(inPattern, Locale.US)
            input.timeZone = TimeZone.getTimeZone("UTC")
            val date = input.parse(time) ?: return time
            SimpleDateFormat(outPattern, Locale.getDefault()).format(date)
        } catch (e: ParseException) {
            time
        }
    }

    /** Today, written with DISPLAY_TIME_FORMAT. */
    fun getTodayDate(): String = SimpleDateFormat(DISPLAY_TIME_FORMAT, Locale.getDefault()).format(Date())
}
