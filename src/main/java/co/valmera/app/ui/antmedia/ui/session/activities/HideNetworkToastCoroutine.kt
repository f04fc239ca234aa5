/*
 * Hides the network status layout and, while tutor audio is on, sets the go-live tag back to full
 * opacity.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import viewextensions.hide

class HideNetworkToastCoroutine(private val activity: LiveSessionActivity) {
    fun run() {
        activity.apiService?.networkLayout?.root?.hide()
        if (activity.mLiveSessionViewModel.isTutorAudioOn)
            activity.apiService?.controls?.tvGoLiveTag?.alpha = 1f
    }
}
