package co.valmera.app.ui.common.jwplayer.updatesubscriberservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import utils.AppLogger

/**
 * The player's view and watch-time reports (PARAM_TYPE 1 start, 2 watch, 3 stop, 5 offline view,
 * with the content's id). The first commit names no call that sends them, so they are logged.
 */
class SubscriberUpdateService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.log("SubscriberUpdate", "type " + intent?.getIntExtra("PARAM_TYPE", 0) + " content " + intent?.getStringExtra("PARAM_ID"))
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
