package utils

/** Checks on optional values read from the backend and the intents. */

/** A text has a value when it is neither null nor empty. */
fun String?.hasValue(): Boolean = !this.isNullOrEmpty()

/** A flag read as a number is truthy when it is set and not 0. */
fun Int?.isTruthy(): Boolean = this != null && this != 0
