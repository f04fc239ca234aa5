/*
 * Updates the control bar's mic indicator. While tutor audio is on, it calls setMicStatus(false),
 * shows the live tag and hides the go-live tag and the duration. It then shows a clickable mic
 * icon.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.core.content.res.ResourcesCompat

import co.valmera.app.R

import viewextensions.hide
import viewextensions.show

class MicStatusCoroutine(private val activity: LiveSessionActivity) {
    fun run() {
        if (activity.mLiveSessionViewModel.isTutorAudioOn) {
            activity.setMicStatus(false)
            activity.apiService?.controls?.apply {
                tvLiveTag.show()
                tvGoLiveTag.hide()
                tvDuration.hide()
            }
        }

        // Runs whatever the tutor audio state is, and is skipped only when the controls are null.
        activity.apiService?.controls?.ivMuteStatus?.apply {
            show()
            setImageDrawable(
                ResourcesCompat.getDrawable(
                    activity.resources,
                    R.drawable.ic_new_mic,
                    activity.theme
                )
            )
            isClickable = true
        }
    }
}
