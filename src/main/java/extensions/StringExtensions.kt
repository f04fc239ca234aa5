package extensions

/** Text that is there: not null and not blank. */
fun String?.isValidString(): Boolean = !isNullOrBlank()
