package analytics

import android.content.Context
import android.util.Log

/**
 * Logs the app's events, tagged with the signed-in user. The Application starts it with the
 * user's ids unless logging is disabled in the data manager.
 */
object EventLogger {
    private const val TAG = "EventLogger"
    private var userId = -1
    private var userType = -1
    private var orgId = -1
    private var started = false

    fun init(userId: Int, userType: Int, orgId: Int, context: Context) {
        this.userId = userId
        this.userType = userType
        this.orgId = orgId
        started = true
        Log.d(TAG, "started for user $userId (type $userType) of org $orgId in ${context.packageName}")
    }

    /** Logs an event with its properties, tagged with the signed-in user. */
    fun logEvent(eventName: String, properties: HashMap<String, Any>, context: Context) {
        Log.d(TAG, "$eventName $properties (user $userId, type $userType, org $orgId, started $started)")
    }
}
