/*
 * Writes a throwable's message and stack trace to Logcat at error level.
 */
package helpers

import android.util.Log

object ExceptionLogger {
    @JvmStatic
    fun log(e: Throwable) {
        Log.e("ExceptionLogger", e.message, e)
    }
}
