package extensions

/** A backend yes/no flag (1 is yes; null and anything else no). */
fun Int?.toBoolean(): Boolean = this == 1
