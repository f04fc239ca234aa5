/*
 * Returns a coroutine body that dismisses the activity's dialog if one exists, resets the error
 * state and calls restartTimer with 0.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlinx.coroutines.CoroutineScope

internal fun ErrorDialogCoroutine(
    activity: LiveSessionActivity
): suspend CoroutineScope.() -> Unit {

    return {

        activity.dialog?.dismiss()
        activity.resetErrorState()
        activity.restartTimer(0)
    }
}
