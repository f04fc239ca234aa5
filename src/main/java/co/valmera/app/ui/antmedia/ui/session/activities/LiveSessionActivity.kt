package co.valmera.app.ui.antmedia.ui.session.activities

import a8.HmsSdkHolder
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import co.valmera.app.R
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import j7.HmsErrorCode
import kotlin.jvm.internal.Ref
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import ob.ViewUtils
import pi.AppLogger
import z7.SessionManager

open class LiveSessionActivity : AppCompatActivity() {

    private companion object { private const val TAG = "LiveSessionActivity" }

    private fun updateCameraOptionForTutor(updatePollIndex: Boolean) {
        launchOnMainThread {
            HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.switchCamera(object : HMSActionResultListener {
                override fun onSuccess() {
                    AppLogger.log(TAG ,"switch Camera successFull")
                    if (updatePollIndex) {
                        pollIndex = ViewUtils.nextPollIndex(pollIndex)
                    }
                    // Mirroring is only reapplied while the session state is 1; in other states
                    // the local view is left as it is.
                    if (mLiveSessionViewModel.sessionState == 1) {
                        // Anything other than an explicit BACK facing counts as front, including a
                        // null track or settings, so the preview mirrors by default.
                        val isFrontCamera = HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name?.equals((HMSVideoTrackSettings.CameraFacing.BACK.name)) != true
                        apiService?.localGLSurfaceView?.setMirror(isFrontCamera)
                    }
                }

                override fun onError(error: HMSException) {
                    handleHmsError(error, HmsErrorCode.HMS_ERR_SWITCH_CAMERA)
                    AppLogger.log(TAG ,"switch Camera error: ${error.message}")
                }

            })
            // Runs right after the switch request is issued, not inside onSuccess, so the camera
            // option refreshes before the switch result is known.
            refreshCameraOption()
        }
    }

    private fun disposeWebRtcView() {
        launchOnMainThread {
            // Sinks are removed from both tracks before release so neither track keeps rendering
            // into a released surface.
            apiService?.localGLSurfaceView?.let { webRtcView ->
                mLiveSessionViewModel.localVideoTrack?.removeSink(webRtcView)
                mLiveSessionViewModel.screenVideoTrack?.removeSink(webRtcView)
                mLiveSessionViewModel.localVideoTrack = null
                mLiveSessionViewModel.screenVideoTrack = null
                webRtcView.release()
                mLiveSessionViewModel.setRenderingEnabled(false)
            }

            // Hide the local surface renderer
            apiService?.localGLSurfaceView?.let { renderer ->
                ViewUtils.hide(renderer)
            }

            // Called even when there is no local surface view, so disposal always completes.
            onWebRtcDisposed()
        }
    }

    private fun roomUpdateCoroutine() {
        launchOnMainThread {
            handleRoomUpdate()
        }
    }

    private fun hmsErrorHandlerCoroutine(error: HMSException) {
        launchOnMainThread {
            AppLogger.log(TAG, "HMS Session Error ${error.message}")
            handleHmsError(error, HmsErrorCode.HMS_STANDARD_ERR)
            val errorMessage: String  = getString(R.string.label_live_session_connectivity_error, error.code.toString())

            // Every branch except 1003, and a non-terminal else, turns audio and video off and
            // resets the session.
            when (error.code) {
                400 -> {
                    isAudioOn = false
                    isVideoOn = false
                    mLiveSessionViewModel.showError(errorMessage)
                    resetSession()
                }

                // These codes show the rejoin prompt instead of the connectivity message that
                // carries the code.
                6000,
                6002,
                6004,
                6008,
                4001,
                4002,
                4003,
                4004,
                4005 -> {
                    val rejoinError = getString(R.string.rejoin_session)
                    isAudioOn = false
                    isVideoOn = false
                    mLiveSessionViewModel.showError(rejoinError)
                    resetSession()
                }

                // Video always goes off here; audio stays on only while the activity is in the
                // foreground, where a toast is shown instead of an error.
                1003 -> {
                    isVideoOn = false
                    if (!isActivityInForeground()) {
                        isAudioOn = false
                        val networkSlowErrorMsg: String = getString(R.string.network_slow_error_student)
                        mLiveSessionViewModel.showError("$networkSlowErrorMsg(${error.code})")
                    } else {
                        isAudioOn = true
                        showToast(errorMessage)
                    }
                }

                else -> {
                    // Non-terminal errors of other codes are only logged and reported through
                    // handleHmsError, with no change to session state.
                    if (error.isTerminal) {
                        isAudioOn = false
                        isVideoOn = false
                        mLiveSessionViewModel.showError(errorMessage)
                        resetSession()
                    }
                }
            }
        }
    }

    private fun observeStreamUrl(
        streamUrl: Ref.ObjectRef<String>,
        defaultHlsUrl: String
    ) {
        launchOnMainThread {
            mLiveSessionViewModel.streamUrlLiveData.observe(this@LiveSessionActivity, Observer<HmsStreamUrlResponse?> {
                // A null response or null data falls back to the default HLS URL.
                streamUrl.element = it?.data ?: defaultHlsUrl
                // An empty URL from the response also falls back to the default.
                if (streamUrl.element.isNotEmpty())
                    playStream(streamUrl.element)
                else
                    playStream(defaultHlsUrl)
            })
        }
    }

    internal fun updateSeekUI(durationFour: Long? = null, isEnabled: Boolean = false) {
        launchOnMainThread {
            // The player may not be created yet; updates before then are dropped.
            if (!this@LiveSessionActivity::liveExoPlayer.isInitialized) return@launchOnMainThread
            val exoPlayer = liveExoPlayer
            val currentPosition = durationFour ?: exoPlayer.getCurrentPosition()
            val controls = apiService?.controlsBinding ?: return@launchOnMainThread

            controls.tvDuration.styleDuration()

            // Seekable while more than 10 s of a known duration remain, or when forced
            val isSeekable = currentPosition + 10 * 1_000 < exoPlayer.getDuration() &&
                    exoPlayer.getDuration() != 0L || isEnabled
            // Play/Pause Buttons Visibility
            controls.playButton.visibility = ViewUtils.toVisibility(isSeekable)
            controls.pauseButton.visibility = ViewUtils.toVisibility(!isSeekable)

            // Seekbar Enable/Disable
            controls.seekBar.isEnabled = isSeekable
            controls.seekBar.alpha = if (isSeekable) 1.0f else 0.5f

            Log.i("##", "6")
            // The camera counts as muted only when seeking is off and audio is off.
            isCameraMuted = !isSeekable && !isAudioOn
        }
    }
}

object DefaultSessionManagerProvider : () -> SessionManager {
    override fun invoke(): SessionManager = SessionManager.getInstance()
}
