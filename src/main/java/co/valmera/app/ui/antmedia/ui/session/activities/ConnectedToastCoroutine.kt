/*
 * Shows the given message in the activity's network toast after an 800 ms delay, keeps it visible
 * for 3 seconds, then hides it, skipping any step whose view is null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.delay

import viewextensions.hide
import viewextensions.show

class ConnectedToastCoroutine(private val activity: LiveSessionActivity, private val message: String) {
    suspend fun run() {
        delay(800)

        with(activity) {
            apiService?.networkToast?.root?.show()
            apiService?.networkToast?.message?.text = message
            delay(3000)
            apiService?.networkToast?.root?.hide()
        }
    }
}
