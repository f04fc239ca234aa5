package viewextensions

/** A flag sent as an int (e.g. PARAM_IS_ENCRYPTED, a live course's isSelected): 1 is true. */
fun Int?.isTrue(): Boolean = this == 1
