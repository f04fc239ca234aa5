package pi

import android.util.Log

/** The live session's log. */
object AppLogger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}

fun applogger(tag: String, message: String) = AppLogger.log(tag, message)
