package extensions

/** Whether the text is there and not blank. */
fun String?.isValid(): Boolean = !this.isNullOrBlank()

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/** A flag of the backend's (1 is on) says to show. */
fun Int?.isVisible(): Boolean = this == 1

fun android.view.View.setVisible() {
    visibility = android.view.View.VISIBLE
}
