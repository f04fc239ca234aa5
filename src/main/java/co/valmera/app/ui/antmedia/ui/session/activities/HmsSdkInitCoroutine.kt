/*
 * Shows the localized "live session is starting soon" message through the activity.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

class HmsSdkInitCoroutine(private val activity: LiveSessionActivity) {
    fun run() {
        val msg = activity.getString(R.string.your_live_session_is_starting_soon)
        activity.showStartingSoonMessage(msg)
    }
}
