/*
 * Runs an action on the main thread: at once when already on it, else posted to its queue.
 */
package utils

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread. */
object ThreadUtils {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runOnUiThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
