/*
 * Handles an end-live-class response by ignoring its contents and calling the activity's
 * finishAfterDelay with 1000.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel

class EndLiveClassResponseHandler(private val activity: LiveSessionActivity) : (EndLiveClassResponseModel) -> Unit {
    override fun invoke(it: EndLiveClassResponseModel) {
        activity.finishAfterDelay(1000)
    }
}
