package utils

/** Checks of values typed into a profile's info rows. */
object DateFormatter {

    @JvmStatic
    fun isValidEmail(email: String?): Boolean = ViewUtils.isValidEmail(email)

    /** A number from 0 to 100. */
    @JvmStatic
    fun isValidPercentage(value: String?): Boolean = value?.trim()?.toDoubleOrNull()?.let { it in 0.0..100.0 } ?: false
}
