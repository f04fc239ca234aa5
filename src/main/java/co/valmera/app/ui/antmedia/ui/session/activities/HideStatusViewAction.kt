/*
 * Clears the live state and hides the status view; stream state is reset first only when the
 * activity was not already live.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View

class HideStatusViewAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.isLive) {
            activity.resetStreamState()
        }
        activity.setLiveState(false)
        activity.apiService?.statusView?.visibility = View.GONE
    }
}
