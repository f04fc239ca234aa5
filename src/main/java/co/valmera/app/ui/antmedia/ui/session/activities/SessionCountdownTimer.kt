/*
 * Counts down totalMillis once per second and publishes each tick to the view model as a Running
 * state. When the count ends, it clears the activity's running flag and posts Finished.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import livesession.SessionTimerState

internal class SessionCountdownTimer(
    private val totalMillis: Long,
    private val activity: LiveSessionActivity
) : CountDownTimer(totalMillis, 1000) {
    override fun onFinish() {
        LiveSessionActivity.setTimerRunning(activity, false)
        LiveSessionActivity.getLiveSessionViewModel(activity).setTimerState(SessionTimerState.Finished)
    }

    override fun onTick(millisToFinish: Long) {
        // Elapsed time is derived from the total: with totalMillis 60000 and 45000 left, the state
        // carries 45000 remaining and 15000 elapsed.
        LiveSessionActivity.getLiveSessionViewModel(activity).setTimerState(
            SessionTimerState.Running(
                millisToFinish,
                totalMillis - millisToFinish
            )
        )
    }
}
