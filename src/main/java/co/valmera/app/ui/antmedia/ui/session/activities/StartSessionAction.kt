/*
 * Shows progress, then observes the start-session response with the activity as lifecycle owner;
 * each call adds another observer.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

class StartSessionAction(private val activity: LiveSessionActivity) : () -> Unit {
    override fun invoke() {
        activity.showProgress(0)
        activity.mLiveSessionViewModel.getStartSessionResponse().observe(
            activity,
            StartSessionResponseHandler(activity)
        )
    }
}
