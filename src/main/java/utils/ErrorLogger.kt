package utils

/** Logs an exception that a screen catches so that it does not crash (see FileUtils.logException). */
object ErrorLogger {

    @JvmStatic
    fun logException(e: Exception) {
        FileUtils.logException(e)
    }
}
