/*
 * Dismisses the activity's snackbar only when it is shown or queued; a null snackbar does nothing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class DismissSnackbarJob(private val activity: LiveSessionActivity) {
    suspend fun run() {
        if (activity.snackbar?.isShownOrQueued == true) {
            activity.snackbar?.dismiss()
        }
    }
}
