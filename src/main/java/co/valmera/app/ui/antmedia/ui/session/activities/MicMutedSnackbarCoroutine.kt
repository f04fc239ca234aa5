/*
 * Returns a coroutine body that refreshes the controls, then, for a presenter whose userRole
 * differs from the muted-mic text, shows that text in an indefinite snackbar.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope

internal fun MicMutedSnackbarCoroutine(
    activity: LiveSessionActivity
): suspend CoroutineScope.() -> Unit {

    return {

        activity.refreshControls()

        if (
            activity.mLiveSessionViewModel.isPresenter &&
            activity.userRole != activity.getString(R.string.tutor_muted_mic)
        ) {

            // Requires an existing snackbar that is hidden; when snackbar is null the check yields
            // null, not false, so nothing is shown.
            if (activity.snackbar?.isShown == false) {

                val message =
                    activity.getString(R.string.tutor_muted_mic)

                activity.showSnackbar(
                    message,
                    Snackbar.LENGTH_INDEFINITE,
                    108
                )
            }
        }
    }
}
