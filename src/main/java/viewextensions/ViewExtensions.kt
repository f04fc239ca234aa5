package viewextensions

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun Int?.isEqualTo(value: Int): Boolean = this == value

/** A flag the org turned on (1). */
fun isFeatureEnabled(flag: Int?): Boolean = flag == 1

/** An id that is set (not null, not -1). */
fun Int?.isValid(): Boolean = this != null && this != -1
