/*
 * Dismisses the end-error dialog if one exists, then leaves the room and calls exitSession with
 * 0L.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal class DismissEndErrorDialogCoroutine(
    private val activity: LiveSessionActivity
) {
    fun run() {
        LiveSessionActivity.getEndErrorDialog(activity)?.dismiss()
        LiveSessionActivity.leaveRoom(activity)
        LiveSessionActivity.exitSession(activity, 0L)
    }
}
