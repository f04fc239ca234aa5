/*
 * Returns a coroutine body that sends the view model's session label to the player URL and the
 * link text, sets the fit-screen view, then calls onSessionReady.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.CoroutineScope

internal fun SessionTextUpdateCoroutine(
    activity: LiveSessionActivity
): suspend CoroutineScope.() -> Unit {

    return {
        activity.setExoPlayerUrl(activity.mLiveSessionViewModel.sessionLabel())
        activity.apiService?.controls?.sessionLinkText?.text = activity.mLiveSessionViewModel.sessionLabel()
        activity.mLiveSessionViewModel.setFitScreenView()
        activity.onSessionReady()
    }
}
