package utils

/** Checks on the numbers that the backend and the stored settings use as ids and flags. */

/** A flag is set when it is 1. */
fun Int?.isFlagSet(): Boolean = this == 1

fun Int.isGreaterThan(other: Int): Boolean = this > other

/** Ids are unset when -1 (or missing). */
fun Int?.isNotSet(): Boolean = this == null || this == -1

fun Int?.isNullOrZero(): Boolean = this == null || this == 0

fun Long?.isNullOrZero(): Boolean = this == null || this == 0L

/** A valid id is positive. */
fun Int?.isValidId(): Boolean = this != null && this > 0
