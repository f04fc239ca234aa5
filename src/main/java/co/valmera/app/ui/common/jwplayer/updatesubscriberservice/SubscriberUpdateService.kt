package co.valmera.app.ui.common.jwplayer.updatesubscriberservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import co.valmera.app.ValmeraApplication

/**
 * The player's view and watch-time reports (PARAM_TYPE 1 start, 2 watch, 3 stop, 5 offline view,
 * with the downloaded item's id, PARAM_ID): they update the item in the offline store (its count and
 * offline views, its watch duration and last seek), which the player reads when it opens it again.
 */
class SubscriberUpdateService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val dataManager = ValmeraApplication.getInstance().tracingComponent.dataManager()
        val item = dataManager.getOfflineCourseItems(null).firstOrNull { it.id == intent?.getStringExtra("PARAM_ID") }
        if (intent != null && item != null) {
            when (intent.getIntExtra("PARAM_TYPE", 0)) {
                1 -> {
                    item.count = intent.getIntExtra("PARAM_COUNT", item.count ?: 0)
                    item.offlineViews = intent.getIntExtra("PARAM_OFFLINE_VIEW", item.offlineViews ?: 0)
                }
                2 -> {
                    item.watchDuration = intent.getLongExtra("PARAM_CURRENT_WATCH_DURATION", item.watchDuration ?: 0L)
                    item.lastSeek = intent.getLongExtra("PARAM_LAST_SEEK", item.lastSeek ?: 0L)
                }
                3 -> item.lastSeek = intent.getLongExtra("PARAM_LAST_SEEK", item.lastSeek ?: 0L)
                5 -> item.offlineViews = intent.getIntExtra("PARAM_OFFLINE_VIEW", item.offlineViews ?: 0)
            }
            dataManager.saveOfflineItem(item)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
