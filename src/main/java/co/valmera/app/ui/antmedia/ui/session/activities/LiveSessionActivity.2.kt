package co.valmera.app.ui.antmedia.ui.session.activities

import android.graphics.PorterDuff
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import ob.hide
import ob.inVisible
import ob.visible
import pi.applogger

class LiveSessionActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LiveSessionActivity"
    }

    class FinishActivityCoroutine(private val activity: LiveSessionActivity){
        fun invoke(){
            getApiService(activity)?.placeholderView?.visibility = View.GONE
            refreshSessionUi(activity)
        }
    }

    class StartSessionCoroutine(private val activity: LiveSessionActivity){
        /**
         * Runs RefreshViewModelCoroutine under NonCancellable, so the caller stays suspended for
         * the refresh and its five second delay even after its own scope is cancelled.
         */
        suspend fun invoke(){
            // the refresh runs to completion even if the calling scope is cancelled
            withContext(NonCancellable) {
                RefreshViewModelCoroutine(activity).invoke()
            }
        }
    }

    class ShowCustomToastCoroutine(private val activity: LiveSessionActivity,
        private val text: String,
        private val iconRes: Int?
    ){
        /**
         * Shows the custom toast 800 ms after launch, keeps it for 3000 ms, then hides it; every
         * view lookup is null-safe, so a missing view skips only that step.
         */
        suspend fun invoke(){
            delay(800)
            getApiService(activity)?.messageText?.text = text
            getApiService(activity)?.toastLayout?.visible()
            // With no icon the icon view is hidden instead of cleared, so a null iconRes never
            // leaves the previous toast's drawable visible.
            if (iconRes != null) {
                getApiService(activity)?.toastIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        activity.resources,
                        iconRes,
                        activity.theme
                    )
                )
            } else {
                getApiService(activity)?.toastIcon?.inVisible()
            }
            // The white SRC_IN tint is applied even when the icon was hidden, so the next visible
            // icon is already tinted.
            getApiService(activity)?.toastIcon?.setColorFilter(
                ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN
            )
            delay(3000)
            getApiService(activity)?.toastLayout?.inVisible()
        }
    }

    /**
     * Each call launches its own toast coroutine in lifecycleScope; overlapping calls share one
     * toast layout, and the first to finish hides it for all of them.
     */
    private fun genericCustomToastMessage(text: String, @DrawableRes iconRes: Int?) {
        ShowCustomToastCoroutine(this@LiveSessionActivity,text, iconRes).also {
            lifecycleScope.launch { it.invoke() }
        }
    }

    /**
     * Suspends for the refresh plus a fixed 5000 ms, so a caller awaiting invoke() is held at
     * least five seconds after refreshSession() returns.
     */
    class RefreshViewModelCoroutine(private val activity: LiveSessionActivity){
        suspend fun invoke(){
            getViewModel(activity).refreshSession()
            delay(5000)
        }
    }

    class SetSeekUiVisibilityCoroutine(private val activity: LiveSessionActivity,
        private val visible: Boolean
    ){
        fun invoke(){
            getApiService(activity)?.controls?.seekBar?.visibility = visible.hide()
            getApiService(activity)?.controls?.seekLabel?.visibility = visible.hide()
        }
    }

    private fun setSeekUiVisibility(visible : Boolean){
        lifecycleScope.launch {
            SetSeekUiVisibilityCoroutine(this@LiveSessionActivity,visible).invoke()
        }
    }

    class GenericToastCoroutine(private val activity: LiveSessionActivity,
        private val message: String,
        private val duration: Int
    ){
        fun invoke(){
            Toast.makeText(activity, message, duration).show()
        }
    }

    private fun genericToastMessage(message: String, duration: Int) {
        lifecycleScope.launch {
            GenericToastCoroutine(this@LiveSessionActivity,message,duration).invoke()
        }
    }

    /**
     * Handles only TRACK_ADDED and TRACK_REMOVED; any other update leaves all state unchanged.
     */
    class TrackUpdateCoroutine(private val update: HMSTrackUpdate,
        private val activity: LiveSessionActivity,
        private val track: HMSTrack,
        private val peer: HMSPeer
    ){
        fun invoke(){
            if(update == HMSTrackUpdate.TRACK_ADDED) {
                updateTrackViews(activity)
                refreshSessionUi(activity)
                updateSessionControls(activity)
                // Seekable content sets player mode 1 and hides both the placeholder and the
                // screen-share view.
                if (getViewModel(activity).isSeekableContent()) {
                    setPlayerMode(activity, 1)
                    getApiService(activity)?.placeholderView?.visibility = View.GONE
                    getApiService(activity)?.screenShareView?.visibility = View.GONE
                }

                // The inited flag keeps the tutor surface view from being set up again when later
                // tracks arrive.
                if(!getViewModel(activity).isAmTrackInited()) {
                    applogger(TAG, "initing tutor surfaceview")
                    initTutorSurfaceView(activity)
                    getViewModel(activity).setAmTrackInited(true)
                }

                // Tracks whose source is "screen" feed only the screen-share holder; any other
                // source is considered only when the peer's role name is exactly "tutor".
                if (track.source == "screen") {
                    applogger(
                        TAG,
                        "onTrackUpdate: TRACK_ADDED: SCREEN: " +
                                "condition check:v: ${track is HMSVideoTrack}; a: ${track is HMSAudioTrack}; " +
                                "rv: ${track is HMSRemoteVideoTrack}; ra: ${track is HMSRemoteAudioTrack}; "
                    )
                    if (track is HMSVideoTrack) {
                        getViewModel(activity).getScreenShareTrack().m(track)
                        Log.i(TAG, "onTrackUpdate: adding screen track: 1")
                    }
                } else {
                    if (peer.hmsRole.name == "tutor"){
                        if (track is HMSVideoTrack) {
                            applogger(TAG, "onTrackUpdate: TRACK_ADDED: ${track.source}")
                            getViewModel(activity).getTutorVideoTrack().m(track)
                        }
                    }

                    if(peer.hmsRole.name == "tutor") {
                        // This assumes every tutor audio track is an HMSRemoteAudioTrack; a local
                        // audio track would make the cast throw ClassCastException.
                        if (track is HMSAudioTrack) {
                            getViewModel(activity).setTutorAudioTrack(track)
                            (track as HMSRemoteAudioTrack).setVolume(
                                getViewModel(activity).getTutorVolume()
                            )
                        }
                    }
                }
            }

            else if(update == HMSTrackUpdate.TRACK_REMOVED) {
                applogger(TAG,"onTrackUpdate: TRACK_REMOVED; source: ${track.source}")
                // Removal clears holders by source alone, without checking the peer, and only
                // "screen" and "regular" sources clear anything.
                if(track.source == "screen"){
                    if(track is HMSVideoTrack) {
                        getViewModel(activity).getScreenShareTrack().m(null)
                    }
                } else if(track.source == "regular"){
                    if(track is HMSVideoTrack)
                        getViewModel(activity).getTutorVideoTrack().m(null)
                }
            }
        }
    }

    /**
     * Shows the ExoPlayer view, hides the local GL surface, then starts playback through the
     * presenter.
     */
    class RightOptionClickedCoroutine(private val activity: LiveSessionActivity){
        fun invoke(){
            getApiService(activity)?.exoPlayerAm?.visible()
            getApiService(activity)?.localGLSurfaceView?.inVisible()
            getPresenter(activity).setPlayWhenReady(true)
        }
    }

}
