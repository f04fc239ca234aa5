/*
 * Logs the publish-started message at debug level, and only when it is non-null sends it through
 * sendEvent with false and code 154.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import livesession.AppComponentHolder
import helpers.AppLogger

internal class PublishStartedCoroutine(
    private val message: String?
) {
    fun run() {
        AppLogger.logDebug("LiveSessionActivity", "onPublishStarted: $message")
        message?.let { AppComponentHolder.getInstance().sendEvent(false, 154, it) }
    }
}
