/*
 * Builds the per-tick callback for a session countdown shown in a dialog. Each tick writes the
 * formatted time to the dialog's timer text, while the shared counter throttles how often elapsed
 * seconds reach the view model. A tick of -1 ends the session: the call is ended or left depending
 * on presenter, a times-up event is recorded and the session is marked ended.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import kotlin.jvm.internal.Ref
import viewextensions.LiveViewUtils
import helpers.TimeFormatter
import databinding.DialogBinding

internal fun LiveSessionActivity.TimerTickHandler(
    count: Ref.IntRef,
    binding: DialogBinding
): (Long) -> Unit {

    return { millis ->

        if (LiveViewUtils.isCountReached(count.element, 10)) {
            count.element = 1

            val seconds =
                (millis / 1000).toInt()

            mLiveSessionViewModel.updateSessionTime(
                seconds,
                selectedTab
            )
        }

        count.element++

        val formattedTime =
            TimeFormatter.format(millis)

        binding.timerText.text =
            formattedTime

        // -1 marks the end of the countdown
        if (millis == -1L) {

            binding.timerText.text = "0sec"

            // A presenter with audio unmuted ends the session through the end button's click; with
            // no presenter, the local peer leaves the room directly.
            if (
                !isAudioMuted &&
                presenter != null
            ) {

                apiService
                    ?.controls
                    ?.endSessionButton
                    ?.performClick()
            }

            if (presenter == null) {

                livesession.HmsSdkHolder.getHmsSdk()?.leave()
            }

            mLiveSessionViewModel.sessionTimer()?.record(
                livesession.SessionTimer.Event.TIMES_UP,
                mLiveSessionViewModel.sessionMeta()
            )

            mLiveSessionViewModel.setSessionEnded(true)
        }
    }
}
