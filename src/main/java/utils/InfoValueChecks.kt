package utils

/** Checks of values typed into a profile's info rows. */
object InfoValueChecks {

    /** A time in ms as the backend keeps times: UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". */
    @JvmStatic
    fun format(timeInMillis: Long): String = DateUtils2.DateTimeFormatter.formatDate(timeInMillis)

    @JvmStatic
    fun isValidEmail(email: String?): Boolean = ViewUtils.isValidEmail(email)

    /** A number from 0 to 100. */
    @JvmStatic
    fun isValidPercentage(value: String?): Boolean = value?.trim()?.toDoubleOrNull()?.let { it in 0.0..100.0 } ?: false

    /** The current time in the given format, in UTC (the player's reports). */
    @JvmStatic
    fun getCurrentTime(format: String): String =
        java.text.SimpleDateFormat(format, java.util.Locale.ROOT).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .format(java.util.Date())
}
