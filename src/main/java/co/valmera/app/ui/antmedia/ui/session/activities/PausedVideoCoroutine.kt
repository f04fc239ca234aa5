/*
 * Shows the paused-video notice by setting its text to the you_paused_video string and then making
 * it visible; a null binding skips both steps.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import co.valmera.app.R

internal class PausedVideoCoroutine(
    private val activity: LiveSessionActivity
) {
    fun run() {
        LiveSessionActivity.getBinding(activity)
            ?.tvPausedVideo?.text = activity.resources.getText(
            R.string.you_paused_video
        )
        LiveSessionActivity.getBinding(activity)?.tvPausedVideo?.visibility = View.VISIBLE
    }
}
