package viewextensions

import android.view.View

/** Helpers of the live session screen. */
object LiveViewUtils {
    /** The next poll's index (polls are numbered from 0). */
    fun nextPollIndex(pollIndex: Int): Int = pollIndex + 1

    fun toVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    fun hide(view: View) {
        view.visibility = View.GONE
    }

    fun hideView(view: View) = hide(view)

    fun showView(view: View) {
        view.visibility = View.VISIBLE
    }

    fun hidePlayerView(view: View) = hide(view)

    /** The count has come to the limit. */
    fun isCountReached(count: Int, limit: Int): Boolean = count >= limit

    /** A player's position as h:mm:ss, or m:ss under an hour. */
    fun formatDuration(millis: Long): String {
        val seconds = millis / 1000
        return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        else "%d:%02d".format(seconds / 60, seconds % 60)
    }
}

/** VISIBLE when true, else GONE. */
fun Boolean.hide(): Int = if (this) View.VISIBLE else View.GONE

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.inVisible() {
    visibility = View.INVISIBLE
}
