/*
 * Applies the activity's volume control and then adjusts the session views. It hides the
 * aspect-ratio icon and the live notifications view, and shows the aspect-ratio text. Each view
 * step is skipped when apiService or that view is null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import viewextensions.LiveViewUtils

class ZeroLagViewJob(private val activity: LiveSessionActivity) {
    suspend fun run() {
        activity.setVolumeControl()
        activity.apiService?.controls?.ivAspectRatio?.let { LiveViewUtils.hideView(it) }
        activity.apiService?.controls?.tvAspectRatio?.let { LiveViewUtils.showView(it) }
        activity.apiService?.tvLiveNotifications?.let {
            LiveViewUtils.hideView(it)
        }
    }
}
