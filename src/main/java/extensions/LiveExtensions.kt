package extensions

/** Whether the text is there and not blank. */
fun String?.isValid(): Boolean = !this.isNullOrBlank()
