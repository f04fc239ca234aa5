package helpers

import android.content.Context

object TimeUtils {
    /** A duration in ms as "H Hr :M Min" (as the duration picker shows it). */
    @JvmStatic
    fun formatDuration(context: Context, millis: Long): String {
        val minutes = millis / 60000
        return "${minutes / 60} Hr :${minutes % 60} Min"
    }
}
