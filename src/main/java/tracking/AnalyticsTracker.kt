package tracking

import analytics.EventLogger
import android.content.Context
import android.os.Bundle

/** Tracks an event with the values of a bundle, through the app's event log. */
object AnalyticsTracker {
    @JvmStatic
    fun track(context: Context, eventName: String, data: Bundle) {
        val properties = HashMap<String, Any>()
        for (key in data.keySet()) {
            @Suppress("DEPRECATION")
            data.get(key)?.let { properties[key] = it }
        }
        EventLogger.logEvent(eventName, properties, context)
    }
}
