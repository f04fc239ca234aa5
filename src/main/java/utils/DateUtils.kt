package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates given in milliseconds, as the homework screens show them. */
object DateUtils {

    fun formatDate(time: Long): String = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(time))
}
