/*
 * Reports the network-issue error first and then stops the live player, in that order, on each
 * invoke.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

class ShowErrorStopPlayerAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        activity.showErrorMessage(activity.getString(R.string.network_issue_tutor_end_error))
        activity.liveExoPlayer.stop()
    }
}
