/*
 * Builds a message-result listener that applies a requested mute state only after the SDK confirms
 * the message was sent. On error it only logs, so the audio track, the view model and the mic icon
 * stay as they were.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.models.HMSMessage
import helpers.AppLogger

internal fun LiveSessionActivity.AudioMuteResultListener(
    mute: Boolean
): HMSMessageResultListener {

    return object : HMSMessageResultListener {

        override fun onError(error: HMSException) {
            AppLogger.logError(
                "LiveSessionActivity",
                "postStudentAudioStatus: Error: ${error.message}"
            )
        }

        override fun onSuccess(hmsMessage: HMSMessage) {
            // Mutes the local track first. If the SDK or local peer is absent this step is
            // skipped, but the view model and the icon still update.
            livesession.HmsSdkHolder.getHmsSdk()?.localPeer?.audioTrack?.setMute(mute)

            mLiveSessionViewModel.setAudioMuted(mute)
            updateMicState(mute)

            AppLogger.logDebug(
                "LiveSessionActivity",
                hmsMessage.message
            )
        }
    }
}
