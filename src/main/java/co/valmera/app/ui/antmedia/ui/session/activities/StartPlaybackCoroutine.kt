/*
 * Switches the screen from waiting to playback. It starts the named stream, marks playback started
 * and swaps the waiting views for the player views. It then hides the loader, starts the session
 * timer and broadcasts a StartPlaybackEvent.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import livesession.AppComponentHolder
import livesession.StartPlaybackEvent

internal class StartPlaybackCoroutine(
    private val activity: LiveSessionActivity,
    private val name: String
) {
    fun run() {
        LiveSessionActivity.startStream(activity, name)
        LiveSessionActivity.getLiveSessionViewModel(activity).setPlaybackStarted(true)
        LiveSessionActivity.showPlayerViews(activity)
        LiveSessionActivity.hideWaitingViews(activity)
        // 8 is View.GONE, so the waiting and placeholder views stop taking layout space.
        LiveSessionActivity.getBinding(activity)?.waitingView?.visibility = 8
        LiveSessionActivity.getBinding(activity)?.placeholderView?.visibility = 8
        LiveSessionActivity.hideLoader(activity)
        LiveSessionActivity.startSessionTimer(activity)
        AppComponentHolder.getInstance().getEventBus().send(StartPlaybackEvent())
    }
}
