/*
 * Swaps the session views once the HLS player is disposed. It hides the player view and the
 * aspect-ratio icon, and shows the aspect-ratio text.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import viewextensions.LiveViewUtils

class HideSessionViewsAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        activity.apiService?.playerView?.let { LiveViewUtils.hidePlayerView(it) }
        activity.apiService?.controls?.ivAspectRatio?.let { LiveViewUtils.hideView(it) }
        activity.apiService?.controls?.tvAspectRatio?.let { LiveViewUtils.showView(it) }
        // Runs even when apiService is null, so the activity is always notified.
        activity.onHlsViewDisposed()
    }
}
