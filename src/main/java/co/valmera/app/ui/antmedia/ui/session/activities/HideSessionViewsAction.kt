package co.valmera.app.ui.antmedia.ui.session.activities

import viewextensions.ViewUtils

class HideSessionViewsAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        // The player view is hidden first, and onHlsViewDisposed runs only after the views change.
        activity.apiService?.playerView?.let { ViewUtils.hidePlayerView(it) }
        activity.apiService?.controls?.ivAspectRatio?.let { ViewUtils.hideView(it) }
        activity.apiService?.controls?.tvAspectRatio?.let { ViewUtils.showView(it) }
        activity.onHlsViewDisposed()
    }
}
