package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Raises the fallback alert flag on the current session state.
 */
class ShowFallbackAlertCoroutine(
    private val activity: LiveSessionActivity
) {
    fun run() {
        // Nothing happens when there is no session state or no alert holder.
        activity.mLiveSessionViewModel.showFallbackAlert.setValue(true)
    }
}
