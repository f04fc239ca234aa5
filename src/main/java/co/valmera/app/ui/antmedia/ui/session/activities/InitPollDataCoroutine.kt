/*
 * Starts a poll on the live session when hasPoll is true. It clears the activity's poll results,
 * and if a created poll exists it stores the poll's duration in milliseconds, marks the poll state
 * active and passes the poll to the view model's metadata handler.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import java.util.ArrayList
import java.util.concurrent.TimeUnit

internal class InitPollDataCoroutine(
    private val hasPoll: Boolean,
    private val activity: LiveSessionActivity
) {
    operator fun invoke() {
        if (hasPoll) {
            LiveSessionActivity.setPollResults(activity, ArrayList())
            // For example, a duration of 45 is stored as 45000 ms.
            LiveSessionActivity.getCreatedPoll(activity)?.also {
                // Poll duration is given in seconds, 60 when missing
                LiveSessionActivity.setPollDurationMillis(
                    activity,
                    TimeUnit.SECONDS.toMillis(it.duration?.toLong() ?: 60L)
                )
                LiveSessionActivity.getPollState(activity).setPollActive(true)
                LiveSessionActivity.getViewModel(activity).handleMetaDataChange(
                    LiveSessionActivity.getCreatedPoll(activity),
                    true
                )
            }
        }
    }
}
