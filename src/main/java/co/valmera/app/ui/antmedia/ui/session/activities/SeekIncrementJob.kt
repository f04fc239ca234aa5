/*
 * Refreshes the session state and the elapsed-time label once a second while the activity's player
 * exists. Both updates are skipped during screen sharing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import viewextensions.LiveViewUtils
import kotlinx.coroutines.delay

class SeekIncrementJob(private val activity: LiveSessionActivity) {
    suspend fun run() {
        // The loop stops only when liveExoPlayer becomes null.
        while (activity.liveExoPlayer != null) {
            if (!activity.isScreenSharing) {
                activity.refreshSessionState()
                // requireNotNull throws if the player is cleared between the loop check and this
                // read.
                activity.apiService?.controls?.tvSessionTime?.text = LiveViewUtils.formatDuration(requireNotNull(activity.liveExoPlayer).getCurrentPosition())
            }
            delay(1000)
        }
    }
}
