package ob

import android.view.View

/** Helpers of the live session screen. */
object ViewUtils {
    /** The next poll's index (polls are numbered from 0). */
    fun nextPollIndex(pollIndex: Int): Int = pollIndex + 1

    fun toVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    fun hide(view: View) {
        view.visibility = View.GONE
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
