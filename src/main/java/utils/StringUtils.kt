package utils

/** Checks on texts. */
object StringUtils {
    /** Whether the text has something other than blanks. */
    @JvmStatic
    fun isTextNotEmpty(text: String?): Boolean = !text.isNullOrBlank()
}
