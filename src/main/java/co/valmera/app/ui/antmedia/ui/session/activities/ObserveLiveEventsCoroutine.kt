/*
 * Drains the shared live-event channel, logging video-disabled events and ignoring every other
 * event type.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import livesession.AppComponentHolder
import events.VideoDisabledEvent
import kotlinx.coroutines.channels.consumeEach
import helpers.AppLogger

class ObserveLiveEventsCoroutine {

    suspend fun run() {
        // consumeEach suspends until the channel closes, and cancels the channel if this coroutine
        // is cancelled or fails.
        AppComponentHolder.getInstance().getEventsSource().getLiveEvents()
            .consumeEach { event ->
                when(event) {
                    is VideoDisabledEvent -> AppLogger.d("LiveSessionActivity", "OnTutorVideoDisabled")
                    else -> Unit
                }
            }
    }
}
