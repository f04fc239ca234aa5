package analytics

import android.content.Context

/** Tracks the user's taps and views as analytics events, through the app's event logger. */
object EventTracker {

    @JvmStatic
    fun trackEvent(name: String, properties: HashMap<String, Any>, context: Context) {
        EventLogger.logEvent(name, properties, context)
    }
}
