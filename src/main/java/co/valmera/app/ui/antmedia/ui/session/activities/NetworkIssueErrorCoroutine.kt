/*
 * Shows the network-issue error string through the activity's error display each time run is
 * called.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

class NetworkIssueErrorCoroutine(
    private val activity: LiveSessionActivity
) {
    fun run() {
        val message = activity.getString(R.string.network_issue_tutor_end_error)
        activity.showErrorMessage(message)
    }
}
