package analytics

import android.content.Context
import android.util.Log

/** Logs the app's named events with their properties. */
object Analytics {
    private const val TAG = "Analytics"

    @JvmStatic
    fun logEvent(eventName: String, properties: Map<String, Any?>, context: Context) {
        Log.d(TAG, "$eventName $properties (${context.packageName})")
    }

    /** The same log under the name some screens call it by. */
    object EventLogger {
        @JvmStatic
        fun logEvent(eventName: String, properties: Map<String, Any?>, context: Context) = Analytics.logEvent(eventName, properties, context)
    }
}
