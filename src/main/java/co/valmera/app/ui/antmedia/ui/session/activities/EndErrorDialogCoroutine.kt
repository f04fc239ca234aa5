/*
 * Retries the session connection through the activity's retryConnection call.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal class EndErrorDialogCoroutine(
    private val activity: LiveSessionActivity
) {
    fun run() {
        LiveSessionActivity.retryConnection(activity)
    }
}
