package utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Date formats that the app stores and shows dates in. */
object DateUtils2 {

    /** A calendar day, as stored for once-a-day checks (e.g. coach marks) and as classes are dated. */
    const val DATE_PATTERN = "yyyy-MM-dd"

    /** A day as shown to the user, e.g. "05 Mar 2026". */
    const val DATE_FORMAT = "dd MMM yyyy"

    /** A class's date as shown to the user (the same as DATE_FORMAT). */
    const val DISPLAY_DATE_FORMAT = DATE_FORMAT

    /** The object itself, for callers that hold an instance. */
    @JvmStatic
    val instance: DateUtils2
        get() = this

    /** A UTC date in the given pattern, or null when it does not parse. */
    private fun parseUtc(date: String?, pattern: String): Date? {
        if (date == null) return null
        val format = SimpleDateFormat(pattern, Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            format.parse(date)
        } catch (e: ParseException) {
            null
        }
    }

    /** A UTC date in the given pattern shown as e.g. "1 Jun 2026, 02:30 PM" in local time; unparseable text is shown as is. */
    @JvmStatic
    fun formatDate(date: String?, pattern: String): String? {
        val parsed = parseUtc(date, pattern) ?: return date
        return SimpleDateFormat("d MMM yyyy, hh:mm a", Locale.ENGLISH).format(parsed)
    }

    /** How long ago a UTC date in the given pattern was: "just now", "5 min ago", "3 h ago", "2 d ago", else its date. */
    @JvmStatic
    fun formatTimeAgo(date: String?, pattern: String): String? {
        val parsed = parseUtc(date, pattern) ?: return date
        val minutes = (System.currentTimeMillis() - parsed.time) / 60000L
        if (minutes < 1) return "just now"
        if (minutes < 60) return "$minutes min ago"
        if (minutes < 24 * 60) return "${minutes / 60} h ago"
        if (minutes < 7 * 24 * 60) return "${minutes / (24 * 60)} d ago"
        return SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(parsed)
    }

    /** The pattern a date and time is shown in on the device. */
    val dateTimeFormat: String
        get() = "d MMM yyyy, hh:mm a"

    /** A UTC date from one pattern to another, in UTC; null when it is missing, as is when it does not parse. */
    @JvmStatic
    fun reformatDate(date: String?, inputPattern: String, outputPattern: String): String? {
        val parsed = parseUtc(date, inputPattern) ?: return date
        val format = SimpleDateFormat(outputPattern, Locale.ENGLISH)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(parsed)
    }

    /** A UTC date in inputPattern written in outputPattern, in local time (note the order: output, then input). */
    @JvmStatic
    fun formatDate(date: String?, outputPattern: String, inputPattern: String): String =
        DateTimeFormatter.formatDate(date, inputPattern, outputPattern)

    /** A local date in a pattern. */
    @JvmStatic
    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.ENGLISH).format(date)

    /** A local date in a pattern (the same as format). */
    @JvmStatic
    fun formatDate(date: Date, pattern: String): String = format(date, pattern)

    /** A local date or time from one pattern to another; null when it is missing or does not parse. */
    @JvmStatic
    fun convert(text: String?, fromPattern: String, toPattern: String): String? {
        if (text.isNullOrEmpty()) return null
        return try {
            SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(text)?.let { format(it, toPattern) }
        } catch (e: ParseException) {
            null
        }
    }

    /** The same as convert. */
    @JvmStatic
    fun convertDateFormat(text: String?, fromPattern: String, toPattern: String): String? = convert(text, fromPattern, toPattern)

    /** A class time "HH:mm" as the pickers keep it, "HH:mm:ss"; other text is returned as is. */
    @JvmStatic
    fun convertTime(time: String?): String? =
        if (time != null && time.matches(Regex("\\d{2}:\\d{2}"))) "$time:00" else time

    /** The weekday of a local date, 0 for Sunday to 6 for Saturday; -1 when it does not parse. */
    fun getDayIndex(date: String?, pattern: String): Int {
        if (date.isNullOrEmpty()) return -1
        return try {
            val parsed = SimpleDateFormat(pattern, Locale.ENGLISH).parse(date) ?: return -1
            Calendar.getInstance().apply { time = parsed }.get(Calendar.DAY_OF_WEEK) - 1
        } catch (e: ParseException) {
            -1
        }
    }

    /** The weekday of a local date (getDayIndex). */
    @JvmStatic
    fun getDayOfWeek(date: String?, pattern: String): Int = getDayIndex(date, pattern)

    /** A date and time as the coupon screens keep them: "dd/MM/yyyy hh:mm a". */
    const val DATE_TIME_FORMAT = "dd/MM/yyyy hh:mm a"

    /** A day as shown, e.g. "1 Jun 2026". */
    const val PATTERN_DATE = "d MMM yyyy"

    /** A time of day as shown, e.g. "02:30 PM". */
    const val PATTERN_TIME = "hh:mm a"

    // ---- fees: dates as the fee screens show them

    const val DATE_FORMAT_4 = "dd MMM yyyy"
    const val OUTPUT_DATE_FORMAT = "dd MMM yyyy"
    const val DISPLAY_PATTERN = "dd MMM yyyy"

    /** A UTC date in one pattern written in another, in local time; null or unparseable text gives "". */
    @JvmStatic
    fun getFormattedDate(date: String?, inputPattern: String, outputPattern: String): String =
        DateTimeFormatter.formatDate(date, inputPattern, outputPattern)

    /** The pattern a purchase date is shown in, in the device's zone. */
    const val defaultZone = DATE_FORMAT

    /** Converts the backend's UTC dates (and times in ms) to and from the fee screens' patterns. */
    object DateTimeFormatter {

        /** A UTC date in inputPattern written in outputPattern, in local time; null or unparseable gives "". */
        @JvmStatic
        fun formatDate(date: String?, inputPattern: String, outputPattern: String): String {
            val parsed = parseUtc(date, inputPattern) ?: return ""
            return SimpleDateFormat(outputPattern, Locale.ENGLISH).format(parsed)
        }

        @JvmStatic
        fun convertDateFormat(date: String?, inputPattern: String, outputPattern: String): String =
            formatDate(date, inputPattern, outputPattern)

        @JvmStatic
        fun format(date: String?, inputPattern: String, outputPattern: String): String =
            formatDate(date, inputPattern, outputPattern)

        @JvmStatic
        fun convert(date: String?, inputPattern: String, outputPattern: String): String =
            formatDate(date, inputPattern, outputPattern)

        /** The local calendar at a UTC date in the pattern; now when the date is null or does not parse. */
        @JvmStatic
        fun parseToCalendar(date: String?, pattern: String): Calendar {
            val calendar = Calendar.getInstance()
            parseUtc(date, pattern)?.let { calendar.time = it }
            return calendar
        }

        /** The local calendar at a UTC date in the pattern (parseToCalendar). */
        @JvmStatic
        fun parseDate(date: String?, pattern: String): Calendar = parseToCalendar(date, pattern)

        /** A time in ms as the backend keeps times: UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". */
        @JvmStatic
        fun formatDate(timeInMillis: Long): String = formatTimestamp(timeInMillis, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

        /** Epoch milliseconds in DATE_TIME_FORMAT, local time. */
        @JvmStatic
        fun formatDateTime(millis: Long): String = SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault()).format(Date(millis))

        /** A time in ms written as UTC in the pattern. */
        @JvmStatic
        fun formatTimestamp(timeInMillis: Long, pattern: String): String {
            val format = SimpleDateFormat(pattern, Locale.ENGLISH)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date(timeInMillis))
        }
    }
}
