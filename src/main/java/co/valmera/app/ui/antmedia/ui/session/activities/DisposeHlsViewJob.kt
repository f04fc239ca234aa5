/*
 * Applies the activity's volume control, then schedules HideSessionViewsAction through
 * runWithDelay with a zero delay.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class DisposeHlsViewJob(private val activity: LiveSessionActivity) {
    suspend fun run() {
        activity.setVolumeControl()
        activity.runWithDelay(HideSessionViewsAction(activity), 0L)
    }
}
