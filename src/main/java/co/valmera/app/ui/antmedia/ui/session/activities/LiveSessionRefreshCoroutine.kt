/*
 * Re-applies the activity's current live state by passing it back into refreshLiveState.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

internal class LiveSessionRefreshCoroutine(
    private val activity: LiveSessionActivity
) {
    fun run() {
        LiveSessionActivity.refreshLiveState(activity, LiveSessionActivity.getLiveState(activity))
    }
}
