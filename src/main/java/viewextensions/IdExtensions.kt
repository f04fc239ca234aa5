package viewextensions

/** An id the backend gave: positive. -1 (the screens' "none") and 0 are not. */
fun Int.isValid(): Boolean = this > 0

fun Int.isInvalid(): Boolean = !isValid()
