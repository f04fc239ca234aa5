package viewextensions

/** Helpers of the online pay screen. */
fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

/** 1 is true, anything else (or null) false. */
fun Int?.asBoolean(): Boolean = this == 1

/** How analytics records a yes/no value. */
fun Boolean.toAnalyticsValue(): String = if (this) "yes" else "no"
