package extensions

import java.util.concurrent.TimeUnit

/** Whether the text has something in it (not null, not blank). */
fun String?.checkIfValueContainsData(): Boolean = !this.isNullOrBlank()

/** A duration in milliseconds as m:ss (h:mm:ss from an hour on); a negative one counts as 0. */
fun Long.formatDuration(): String {
    val seconds = TimeUnit.MILLISECONDS.toSeconds(coerceAtLeast(0))
    val h = seconds / 3600
    return if (h > 0) String.format("%d:%02d:%02d", h, seconds / 60 % 60, seconds % 60)
    else String.format("%d:%02d", seconds / 60, seconds % 60)
}

fun Int.isPositiveNonZero(): Boolean = this > 0

/** A backend flag: 1 is on. */
fun Int?.isTrue(): Boolean = this == 1

fun Boolean?.isTrue(): Boolean = this == true
