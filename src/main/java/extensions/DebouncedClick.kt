package extensions

import android.os.SystemClock
import android.view.View

/** A click listener that ignores a second tap within 600 ms of the first (a double tap acts once). */
fun View.setOnDebouncedClickListener(action: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClick == 0L || now - lastClick >= 600) {
            lastClick = now
            action(view)
        }
    }
}
