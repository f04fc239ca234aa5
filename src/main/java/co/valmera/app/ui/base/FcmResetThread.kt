/*
 * Deletes the Firebase Messaging token on its own thread, printing any exception instead of
 * rethrowing it.
 */
package co.valmera.app.ui.base

import com.google.firebase.messaging.FirebaseMessaging

class FcmResetThread : Thread() {
    override fun run() {
        try {
            FirebaseMessaging.getInstance().deleteToken()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
