package utils

/** Logs an error that a screen goes on after (FileUtils.logError). */
object ErrorLogger {
    @JvmStatic
    fun logException(e: Exception) = FileUtils.logError(e)
}
