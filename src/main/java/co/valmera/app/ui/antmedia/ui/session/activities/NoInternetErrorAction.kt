/*
 * Zero-argument callback that shows the localized no-internet error message in the activity.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R

class NoInternetErrorAction(private val activity: LiveSessionActivity) : Function0<Unit> {
    override fun invoke() {
        val msg = activity.getString(R.string.no_internet_error)
        activity.showErrorMessage(msg)
    }
}
