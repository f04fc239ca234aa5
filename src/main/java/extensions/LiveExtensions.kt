package extensions

import android.view.View

/** Helpers of the live session lobby. */
fun View.show() {
    visibility = View.VISIBLE
}

/** Whether the text is there and not blank. */
fun String?.isValid(): Boolean = !this.isNullOrBlank()
