/*
 * Returns a coroutine body that, only while the view model reports a connection, shows the
 * connected message and then calls onPeerConnected; otherwise it does nothing.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import kotlinx.coroutines.CoroutineScope

internal fun PeerUpdateCoroutine(
    activity: LiveSessionActivity
): suspend CoroutineScope.() -> Unit {

    return {

        if (activity.mLiveSessionViewModel.isConnected()) {

            val message =
                activity.getString(R.string.connected)

            activity.showMessage(message)
            activity.onPeerConnected()
        }
    }
}
