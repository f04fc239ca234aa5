package extensions

/** Checks on the flags and values of a course's screens (the backend's 1/0 flags, -1 for "none"). */

/** A flag is on when it is 1 (AppConstants.YesNo.YES). */
fun isEnabled(flag: Int?): Boolean = flag == 1

/** A flag is off when it is not on (0, unset or -1). */
fun isDisabled(flag: Int?): Boolean = !isEnabled(flag)

/** A text that is neither null nor empty. */
fun hasText(text: String?): Boolean = !text.isNullOrEmpty()

/** An amount that is set (not null and not the -1 of "none"). */
fun hasValue(value: Long?): Boolean = value != null && value != -1L

/** An id that is set (not null and not the -1 of "none"). */
fun isDefined(id: Int?): Boolean = id != null && id != -1
