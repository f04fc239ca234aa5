/*
 * Shows an icon toast telling the user the microphone is disabled, using the mic-off toast
 * drawable.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

internal class MicDisabledToastCoroutine(
    private val activity: LiveSessionActivity
) {
    fun run() {
        val message = activity.getString(R.string.mic_disabled)
        LiveSessionActivity.showIconToast(
            activity,
            message,
            R.drawable.ic_new_microphone_toast_off
        )
    }
}
