package helpers

/** A time left as minutes and seconds: "2min 05sec", or "45sec" under a minute. */
object TimeFormatter {
    fun format(millis: Long): String {
        val seconds = (millis / 1000).coerceAtLeast(0)
        return if (seconds >= 60) "${seconds / 60}min %02dsec".format(seconds % 60) else "${seconds}sec"
    }
}
