/*
 * Writes messages to Logcat: d, logDebug and the top-level applogger all forward to log at debug
 * level, while logError writes at error level.
 */
package helpers

import android.util.Log

/** The live session's log. */
object AppLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun d(tag: String, message: String) = log(tag, message)

    fun logDebug(tag: String, message: String) = log(tag, message)

    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}

fun applogger(tag: String, message: String) = AppLogger.log(tag, message)
