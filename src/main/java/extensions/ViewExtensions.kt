package extensions

import android.view.View

/** Shows the view. */
fun View.show() {
    visibility = View.VISIBLE
}

/** Hides the view (it takes no space). */
fun View.hide() {
    visibility = View.GONE
}

/** A stored yes/no flag: 1 is yes, anything else no. */
fun Int.intToBoolean(): Boolean = this == 1

/** Whether count has reached the limit max. */
fun isLimitReached(count: Int, max: Int): Boolean = count >= max
