package util

/** Whether the value is the given number (a null never is). */
fun Int?.isEqualTo(other: Int): Boolean = this == other

/** Whether the value is there. */
fun Any?.isNotNull(): Boolean = this != null

/** Logs an exception that the screen goes on after. */
fun Exception.logException() = utils.ErrorLogger.logException(this)
