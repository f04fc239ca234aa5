/*
 * Produces a coroutine body that refreshes the camera icon from the session's cam flag. It then
 * turns the camera off if the view model reports it on, and otherwise sets it to the inverse of
 * that flag.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal fun CameraToggleCoroutine(activity: LiveSessionActivity): suspend CoroutineScope.() -> Unit {

    return {
        activity.setCameraIcon(
            activity.getCameraIcon(activity.mLiveSessionViewModel.sessionState().cam)
        )

        if (activity.mLiveSessionViewModel.isCameraOn()) {
            Log.i("##", "7")
            activity.setCameraState(false)
        } else {
            Log.i("##", "8")
            activity.setCameraState(!activity.mLiveSessionViewModel.sessionState().cam)
        }
    }
}
