/*
 * Reports removal from the room. It marks the activity as reconnecting, builds the ended-live
 * message with code "101", and after one second passes it to the view model.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import kotlinx.coroutines.delay

class RemovedFromRoomJob(private val activity: LiveSessionActivity) {
    suspend fun run() {
        activity.hmsReconnecting = true
        val errorMessage = activity.getString(R.string.label_ended_live_error, "101")
        delay(1000)
        activity.mLiveSessionViewModel.showErrorMessage(errorMessage)
    }
}
