/*
 * Error callback for live event observation that only logs the throwable at debug level.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import helpers.AppLogger

internal object ObserveErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        AppLogger.logDebug("LiveSessionActivity", "observeLiveEvents: error: $error")
    }
}
