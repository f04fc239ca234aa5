/*
 * Runs one live class screen on the video SDK. onCreate injects dependencies, inflates the
 * binding, wires the view model's LiveData observers and the button listeners, then starts the
 * recording-app check whose callback decides whether the session goes on. A successful join result
 * hands a token to the SDK's join together with roomListener, whose callbacks route peer, track,
 * message and error events back into the activity and the view model. Chat, polls, poll answers,
 * the tutor's end and mic status travel as room broadcasts told apart by a type string. The
 * companion's functions and the nested classes let helper classes read and drive the activity's
 * private state, and sessionState (1 after onJoin, 0 after resetSession) gates camera mirroring.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import livesession.HmsSdkHolder
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.activity.OnBackPressedCallback
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import dialogcallbacks.ActionCallback
import dialogs.ConfirmationDialog
import utils.HarmfulPackageChecker
import androidx.appcompat.app.AppCompatActivity
import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import co.valmera.app.data.model.antmedia.PollSubmittedDataHMS
import co.valmera.app.data.model.hms.HMSMetaDataValues
import com.google.android.material.snackbar.Snackbar
import livesession.HandRaiseStatus
import databinding.DialogBinding
import livesession.SessionTimerState
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import api.ApiService
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollSubmitOptionData
import co.valmera.app.data.model.hms.ChatMessage
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import com.google.gson.Gson
import java.util.Date
import live.hms.video.sdk.HMSMessageResultListener
import co.valmera.app.data.model.liveClasses.LiveClassSurveyQuestionModel
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.FeedbackLiveClassDialogFragment
import co.valmera.app.ui.base.ResourceState
import common.ViewModelFactory
import databinding.ActivityLiveSessionBinding
import di.ActivityInjector
import livesession.HmsErrorCode
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import viewextensions.LiveViewUtils
import viewextensions.hide
import viewextensions.inVisible
import viewextensions.visible
import helpers.AppLogger
import helpers.applogger
import viewmodel.LiveSessionViewModel
import livesession.SessionManager
import javax.inject.Inject

/**
 * The live session: joins the session's video room (the backend gives the room's token, the
 * video SDK the room and its peers), shows the peers, mutes and unmutes the microphone and the
 * camera, and leaves (the tutor's leave ends the session at the backend).
 */
open class LiveSessionActivity : AppCompatActivity() {

    /**
     * Helper functions that take the activity as an argument, so classes outside it reach private
     * members such as apiService, endErrorDialog, pollResults and the private methods behind them.
     */
    companion object {
        private const val TAG = "LiveSessionActivity"

        /**
         * Builds the launch intent. onCreate reads only PARAM_IS_TUTOR and PARAM_TITLE, and
         * proceedWithSession reads LIVE_SESSION_ID, so those keys must match these strings
         * exactly. The id travels as a String and is parsed to Int later: "42" joins session 42,
         * while "abc" falls back to -1.
         */
        fun createIntent(
            context: Context, isTutor: Boolean, liveSessionId: String, isFromNotification: Boolean,
            isExistingSession: String?, whoCalledMe: String, agoraToken: String?, liveSessionTitle: String,
            serializedParamList: String?, tpRoomName: String, isTrialClass: Boolean, isAgoraEnabled: Boolean,
            agoraMode: Int, isAgoraSession: Boolean, role: String?, meetingUrl: String?
        ): Intent = Intent(context, LiveSessionActivity::class.java)
            .putExtra("PARAM_IS_TUTOR", isTutor)
            .putExtra("LIVE_SESSION_ID", liveSessionId)
            .putExtra("PARAM_IS_DEEPLINK", isFromNotification)
            .putExtra("PARAM_IS_EXISTING_SESSION", isExistingSession)
            .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
            .putExtra("PARAM_AGORA_TOKEN", agoraToken)
            .putExtra("PARAM_TITLE", liveSessionTitle)
            .putExtra("PARAM_LIST", serializedParamList)
            .putExtra("PARAM_TP_ROOM_NAME", tpRoomName)
            .putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
            .putExtra("PARAM_IS_AGORA_ENABLED", isAgoraEnabled)
            .putExtra("PARAM_IS_AGORA", agoraMode)
            .putExtra("PARAM_IS_AGORA_SESSION", isAgoraSession)
            .putExtra("PARAM_ROLE", role)
            .putExtra("PARAM_MEETING_URL", meetingUrl)

        /**
         * Returns the view binding, held under the name apiService. It is null before onCreate
         * inflates it, so callers chain on the result with ?. calls.
         */
        fun getApiService(activity: LiveSessionActivity): ActivityLiveSessionBinding? = activity.apiService

        fun getViewModel(activity: LiveSessionActivity): LiveSessionViewModel = activity.mLiveSessionViewModel

        /**
         * Reads the lateinit player directly, so it may only be called after playStream has built
         * it; before that, Kotlin throws UninitializedPropertyAccessException. The presenter
         * property is the nullable alternative.
         */
        fun getPresenter(activity: LiveSessionActivity): ExoPlayer = activity.liveExoPlayer

        fun refreshSessionUi(activity: LiveSessionActivity) = activity.refreshSessionUi()

        /**
         * Points the view model at the local peer's current video track, or at null when the SDK
         * holder has no instance or no local peer yet. onJoin and each added track call it again.
         */
        fun updateTrackViews(activity: LiveSessionActivity) {
            activity.mLiveSessionViewModel.localVideoTrack = HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack
        }

        fun updateSessionControls(activity: LiveSessionActivity) = activity.refreshCameraOption()

        /**
         * Only mode 1 shows the player view; every other value hides it with GONE, so it takes no
         * layout space.
         */
        fun setPlayerMode(activity: LiveSessionActivity, mode: Int) {
            activity.apiService?.exoPlayerAm?.visibility = if (mode == 1) View.VISIBLE else View.GONE
        }

        fun initTutorSurfaceView(activity: LiveSessionActivity) {
            activity.apiService?.localGLSurfaceView?.visible()
        }

        // What the session's listener, coroutine, job and action classes ask of the activity.
        fun getBinding(activity: LiveSessionActivity): ActivityLiveSessionBinding? = activity.apiService

        fun getLiveSessionViewModel(activity: LiveSessionActivity): LiveSessionViewModel = activity.mLiveSessionViewModel

        fun getEndErrorDialog(activity: LiveSessionActivity): AlertDialog? = activity.endErrorDialog

        /**
         * These three forward to private activity members so helper classes can leave, exit after
         * a delay, or rejoin. retryConnection passes 0 ms, so the rejoin is still launched on
         * lifecycleScope and runs on its next dispatch rather than inside the caller.
         */
        fun leaveRoom(activity: LiveSessionActivity) = activity.resetSession()

        fun exitSession(activity: LiveSessionActivity, delayMillis: Long) = activity.finishAfterDelay(delayMillis)

        fun retryConnection(activity: LiveSessionActivity) = activity.reconnectSession(0L)

        /**
         * Replaces the stored list reference; the old list is not merged into the new one.
         */
        fun setPollResults(activity: LiveSessionActivity, results: ArrayList<PollSubmittedDataHMS>) {
            activity.pollResults = results
        }

        fun getCreatedPoll(activity: LiveSessionActivity): CreatedPollData? = activity.mLiveSessionViewModel.createdPoll

        fun setPollDurationMillis(activity: LiveSessionActivity, millis: Long) {
            activity.pollDurationMillis = millis
        }

        fun getPollState(activity: LiveSessionActivity): LiveSessionViewModel = activity.mLiveSessionViewModel

        /**
         * Applies the given room settings to the buttons without storing them in the view model;
         * storeAcknowledgements does both.
         */
        fun refreshLiveState(activity: LiveSessionActivity, state: HMSMetaDataValues) = activity.applyLiveState(state)

        fun getLiveState(activity: LiveSessionActivity): HMSMetaDataValues = activity.mLiveSessionViewModel.state

        fun showIconToast(activity: LiveSessionActivity, message: String, @DrawableRes icon: Int) =
            activity.genericCustomToastMessage(message, icon)

        /**
         * Sets only the flag. It neither starts nor cancels the countdown; startCountdown and
         * stopTimers do that.
         */
        fun setTimerRunning(activity: LiveSessionActivity, running: Boolean) {
            activity.timerRunning = running
        }

        fun startStream(activity: LiveSessionActivity, url: String) = activity.playStream(url)

        fun showPlayerViews(activity: LiveSessionActivity) {
            activity.apiService?.exoPlayerAm?.visible()
            activity.apiService?.playerView?.visible()
        }

        fun hideWaitingViews(activity: LiveSessionActivity) {
            activity.apiService?.waitingView?.visibility = View.GONE
            activity.apiService?.overlayView?.visibility = View.GONE
        }

        fun hideLoader(activity: LiveSessionActivity) = activity.hideLoader()

        fun startSessionTimer(activity: LiveSessionActivity) = activity.startTimers()

        fun stopTimers(activity: LiveSessionActivity) = activity.stopTimers()

        fun showToast(activity: LiveSessionActivity, message: String, duration: Int) = activity.genericToastMessage(message, duration)

        /**
         * With leave false the activity finishes without the room being left here; with true it
         * leaves first, then finishes.
         */
        fun finishSession(activity: LiveSessionActivity, leave: Boolean) {
            if (leave) activity.resetSession()
            activity.finish()
        }
    }

    /**
     * Both injected fields are set by the inject call at the start of onCreate. That call must run
     * before ViewModelProvider reads vmFactory and before any handler calls
     * dataManager.getUserName.
     */
    @Inject
    lateinit var vmFactory: ViewModelFactory

    @Inject
    lateinit var dataManager: ApiService

    /** The screen's views. */
    var apiService: ActivityLiveSessionBinding? = null
    /**
     * Set in onCreate right after the binding. Any companion accessor or room callback that
     * reaches it before then throws, as it is lateinit.
     */
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    /**
     * Built on the first playStream call and reused for later streams.
     */
    lateinit var liveExoPlayer: ExoPlayer
    /**
     * Feeds poll ids: the first poll sent is "poll-0", and LiveViewUtils.nextPollIndex then gives
     * the next index. A successful camera switch with updatePollIndex set also advances it.
     */
    var pollIndex: Int = 0
    /**
     * Mirrors the local microphone. The mic button reads it to decide whether to mute,
     * updateMicState sets it to the opposite of the mute flag, and the error handler clears it on
     * codes that leave the room.
     */
    var isAudioOn: Boolean = true
    var isVideoOn: Boolean = true
    /**
     * Written only by updateSeekUI: true when the seek controls are not usable and audio is off.
     */
    var isCameraMuted: Boolean = false
    private var isTutor: Boolean = false
    /**
     * True only between onResume and onPause. The 1003 error branch reads it through
     * isActivityInForeground to choose between a toast and a full error.
     */
    private var inForeground: Boolean = false

    // The session's state that its listener, coroutine, job and action classes read and set.
    var leaveDialog: AlertDialog? = null
    /**
     * These dialogs and flags are public so the session's helper classes can set and read them;
     * dismissDialogs closes dialog, hmsErrorDialog and endErrorDialog.
     */
    var dialog: AlertDialog? = null
    var hmsErrorDialog: AlertDialog? = null
    private var endErrorDialog: AlertDialog? = null
    var snackbar: Snackbar? = null
    /**
     * resetErrorState clears this flag together with hmsErrorVisible.
     */
    var hmsReconnecting = false
    var hmsErrorVisible = false
    var isLeaderboardLoading = false
    var isLive = false
    var isRecording = false
    var isScreenSharing = false
    var isPollEnabled = false
    var viewMode = 0
    var selectedTab = 0
    private var exoPlayerUrl: String? = null
    /**
     * Set only through the companion's setPollResults; showPoll reads its counts from the view
     * model instead.
     */
    private var pollResults = ArrayList<PollSubmittedDataHMS>()
    private var pollDurationMillis = 0L
    private var timerRunning = false
    /**
     * At most one countdown exists at a time: startCountdown cancels any previous one before
     * starting, and stopTimers cancels it and drops the reference.
     */
    private var countdown: SessionCountdownTimer? = null
    val userRole: String get() = if (isTutor) "tutor" else "student"
    /** The session's player, once a stream plays. */
    val presenter: ExoPlayer? get() = if (this::liveExoPlayer.isInitialized) liveExoPlayer else null
    /**
     * isCameraOn and isAudioMuted are derived from isVideoOn and isAudioOn rather than stored, so
     * they cannot drift from them.
     */
    val isCameraOn: Boolean get() = isVideoOn
    val isAudioMuted: Boolean get() = !isAudioOn
    /**
     * Uses the deprecated activeNetworkInfo. With no active network the ?. chain gives null, and
     * null == true is false, so it reports not connected.
     */
    @Suppress("DEPRECATION")
    val isInternetConnected: Boolean
        get() = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    /**
     * Both fragments are created on first access, not together with the activity.
     */
    val leaderboardFragment by lazy { LeaderboardFragment() }
    val overlayFragment by lazy { Fragment() }

    /**
     * The SDK's room callbacks. Peer updates and errors are moved onto the main thread through
     * launchOnMainThread, while track updates and messages are handled inline on the calling
     * thread.
     */
    private val roomListener = object : HMSUpdateListener {
        override fun onJoin(room: HMSRoom) {
            // 1 marks the room as joined. updateCameraOptionForTutor mirrors the preview only in
            // this state, and resetSession sets it back to 0.
            mLiveSessionViewModel.sessionState = 1
            SessionManager.getInstance().sessionId = mLiveSessionViewModel.sessionId
            // Stores the local peer's video track as soon as the room is joined, before the view
            // model refresh and the status view is hidden.
            updateTrackViews(this@LiveSessionActivity)
            mLiveSessionViewModel.refreshSession()
            HideStatusViewAction(this@LiveSessionActivity)()
            mLiveSessionViewModel.fetchDuration()
            // PeerUpdateCoroutine is passed as the suspend block itself, so it runs as a coroutine
            // on the main dispatcher under lifecycleScope.
            launchOnMainThread(PeerUpdateCoroutine(this@LiveSessionActivity))
        }

        // The update kind and the peer are ignored; any peer change just asks the view model to
        // refresh, on the main thread.
        override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) = roomUpdateCoroutine()

        override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
            // For TRACK_ADDED the handler already redraws the screen, so such updates redraw
            // twice; other kinds are redrawn only by the call after it.
            TrackUpdateCoroutine(type, this@LiveSessionActivity, track, peer).invoke()
            refreshSessionUi()
        }

        override fun onMessageReceived(message: HMSMessage) = onRoomMessage(message)

        // Errors are sorted by code on the main thread in hmsErrorHandlerCoroutine.
        override fun onError(error: HMSException) = hmsErrorHandlerCoroutine(error)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection comes first because the view model factory and dataManager are used further
        // down in this method.
        ActivityInjector.component(this).inject(this)
        apiService = ActivityLiveSessionBinding.inflate(layoutInflater)
        // The binding is non-null from here on, which the !! accesses in the rest of onCreate
        // depend on.
        setContentView(apiService!!.root)
        mLiveSessionViewModel = ViewModelProvider(this, vmFactory)[LiveSessionViewModel::class.java]
        // isTutor must be read before the poll and hand-raise buttons pick their visibility below.
        isTutor = intent.getBooleanExtra("PARAM_IS_TUTOR", false)
        apiService!!.tvSessionTitle.text = intent.getStringExtra("PARAM_TITLE")

        // Redraws on every peer list change and shows every view model error as a short toast.
        mLiveSessionViewModel.peersLiveData.observe(this) { refreshSessionUi() }
        mLiveSessionViewModel.errorLiveData.observe(this) { showToast(it) }
        mLiveSessionViewModel.joinLiveData.observe(this) {
            when (it.status) {
                // Joins with the stored user name, or an empty name when none is stored, and with
                // the token in the result's data. A SUCCESS with null data throws here.
                ResourceState.SUCCESS -> HmsSdkHolder.init(this).join(
                    HMSConfig(dataManager.getUserName() ?: "", it.data!!), roomListener)
                ResourceState.ERROR -> mLiveSessionViewModel.showError(it.error?.message ?: getString(R.string.some_error_occurred))
                // while the room is asked for, the session is starting soon (HmsSdkInitCoroutine)
                else -> HmsSdkInitCoroutine(this).run()
            }
        }
        mLiveSessionViewModel.endLiveData.observe(this) {
            when (it.status) {
                ResourceState.SUCCESS -> {
                    // endSessionDialog is set only on the tutor's confirmEndSession path, so for a
                    // student the dialog observer is skipped. The response handler gets an empty
                    // model when data is null.
                    endSessionDialog?.let { dialog -> EndSessionResponseObserver(this, dialog).invoke(it.data) }
                    EndLiveClassResponseHandler(this).invoke(it.data ?: EndLiveClassResponseModel())
                }
                ResourceState.ERROR -> mLiveSessionViewModel.showError(it.error?.message ?: getString(R.string.some_error_occurred))
                else -> Unit
            }
        }

        apiService!!.btnMic.setOnClickListener {
            // the room hears of the microphone's state; the track mutes once it has (AudioMuteResultListener)
            val mute = isAudioOn
            // If the SDK holder has no instance, nothing is sent and the microphone stays as it
            // is.
            HmsSdkHolder.getHmsSdk()?.sendBroadcastMessage(
                getString(if (mute) R.string.live_mic_off else R.string.live_mic_on, dataManager.getUserName() ?: ""),
                "mic_status", AudioMuteResultListener(mute))
        }
        // The flag flips first and the track takes its inverse: with the camera on, isVideoOn
        // becomes false and setMute(true) turns video off.
        apiService!!.btnCamera.setOnClickListener {
            isVideoOn = !isVideoOn
            HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.setMute(!isVideoOn)
            refreshSessionUi()
        }
        apiService!!.btnLeave.setOnClickListener {
            // the tutor's leave ends the session for the room; a student leaves it and is asked for feedback
            if (isTutor) confirmEndSession() else {
                // disposeWebRtcView only queues its work on the main dispatcher. The room is
                // therefore left by resetSession first, and the view is released after this
                // handler returns.
                disposeWebRtcView()
                resetSession()
                // The survey result decides the exit: success opens the feedback dialog, and an
                // error finishes the activity.
                mLiveSessionViewModel.fetchSurvey()
            }
        }
        mLiveSessionViewModel.surveyLiveData.observe(this) {
            when (it.status) {
                // The survey result's pair gives the dialog its survey id and questions. Submitted
                // feedback goes straight to the view model, whose result finishes the activity.
                ResourceState.SUCCESS -> FeedbackLiveClassDialogFragment.newInstance(it.data!!.first, it.data.second).apply {
                    setFeedbackLiveClassCallback(object : FeedbackLiveClassDialogFragment.FeedbackLiveClassCallback {
                        override fun onFeedbackSubmitted(surveyId: String?, questionModelList: ArrayList<LiveClassSurveyQuestionModel>) =
                            mLiveSessionViewModel.submitFeedback(surveyId, questionModelList)
                    })
                }.show(supportFragmentManager, FeedbackLiveClassDialogFragment.getTag())
                ResourceState.ERROR -> finish()
                else -> Unit
            }
        }
        mLiveSessionViewModel.feedbackLiveData.observe(this) {
            when (it.status) {
                // Success finishes at once; an error is toasted first, so the student leaves
                // either way.
                ResourceState.SUCCESS -> finish()
                ResourceState.ERROR -> {
                    showToast(it.error?.message ?: getString(R.string.some_error_occurred))
                    finish()
                }
                else -> Unit
            }
        }

        // the session's duration counts down from joining (SessionCountdownTimer); each tick shows
        // the time left, and at its end the room is left (TimerTickHandler)
        mLiveSessionViewModel.durationLiveData.observe(this) { startCountdown(it * 60_000L) }
        // The tick handler is built once, with a counter starting at 0 and a dialog layout
        // inflated into flPlayer and attached there immediately.
        val onTick = TimerTickHandler(Ref.IntRef(), DialogBinding.inflate(layoutInflater, apiService!!.flPlayer, true))
        mLiveSessionViewModel.timerState.observe(this) { state ->
            when (state) {
                is SessionTimerState.Running -> onTick(state.millisToFinish)
                // Finished reaches the same handler as the value -1 ms rather than through a
                // separate call.
                SessionTimerState.Finished -> onTick(-1L)
            }
        }

        // The whole chat text is rebuilt from the list on each change, one "sender: message" line
        // per entry, for example "Tutor: hi".
        mLiveSessionViewModel.chatLiveData.observe(this) { messages ->
            apiService?.tvChat?.text = messages.joinToString("\n") { "${it.senderName}: ${it.message}" }
        }
        // Text is trimmed, so whitespace-only input sends nothing. The local echo and the cleared
        // field wait for the broadcast to succeed.
        apiService!!.btnSend.setOnClickListener {
            val text = apiService!!.etChat.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            sendToRoom(text, "chat") {
                apiService?.etChat?.setText("")
                // The local echo is flagged true, while messages from others are added with false
                // in onRoomMessage.
                mLiveSessionViewModel.addChatMessage(ChatMessage(dataManager.getUserName() ?: "", Date(), text, true))
            }
        }
        // the tutor starts polls; a student raises a hand and answers polls
        apiService!!.btnPoll.visibility = if (isTutor) View.VISIBLE else View.GONE
        // Exactly one of the two buttons shows: the poll button for a tutor, the hand-raise button
        // for a student.
        apiService!!.btnHandRaise.visibility = if (isTutor) View.GONE else View.VISIBLE
        apiService!!.btnPoll.setOnClickListener {
            // Every poll carries the four fixed options A to D and an id built from pollIndex.
            val poll = CreatedPollData("poll-$pollIndex", getString(R.string.live_quick_poll), listOf("A", "B", "C", "D"))
            // The index advances before the send, so a failed send still uses it up and the next
            // poll gets a new id.
            pollIndex = LiveViewUtils.nextPollIndex(pollIndex)
            // The poll becomes current, and is shown, only once the broadcast succeeds.
            sendToRoom(gson.toJson(poll), "poll") {
                mLiveSessionViewModel.createdPoll = poll
                InitPollDataCoroutine(true, this)()
                showPoll()
            }
        }
        apiService!!.btnHandRaise.setOnClickListener {
            // Without an SDK instance or a local peer the click does nothing. Otherwise the
            // current state comes from the peer's metadata, not from the view model.
            val raised = HmsSdkHolder.getHmsSdk()?.localPeer?.let { isHandRaised(it) } ?: return@setOnClickListener
            if (raised) {
                // a raised hand is withdrawn once the student confirms (WithdrawHandRaiseListener)
                ConfirmationDialog.newInstance(getString(R.string.cancel), getString(R.string.live_withdraw),
                    getString(R.string.live_withdraw_hand_question), null).apply {
                    setCallback(WithdrawHandRaiseListener(this, this@LiveSessionActivity))
                }.show(supportFragmentManager, ConfirmationDialog.TAG)
            } else {
                // Raising needs no confirmation: the status becomes raised and pending, and
                // refreshLiveState writes it to the peer's metadata.
                mLiveSessionViewModel.handRaiseStatus = HandRaiseStatus.HR_REQ_RAISED
                mLiveSessionViewModel.isHandRaisePending = true
                refreshLiveState()
            }
        }
        // Each button's index in this list, 0 to 3, is the option sent as selectedOption, paired
        // with the current poll's id.
        listOf(apiService!!.btnPollOption1, apiService!!.btnPollOption2, apiService!!.btnPollOption3, apiService!!.btnPollOption4)
            .forEachIndexed { option, button ->
                button.setOnClickListener {
                    // With no current poll, a tap does nothing.
                    val poll = mLiveSessionViewModel.createdPoll ?: return@setOnClickListener
                    sendToRoom(gson.toJson(PollSubmitOptionData(selectedOption = option, pollId = poll.pollId)), "poll_answer") {
                        // On success the options hide and the text marks the poll as answered,
                        // until the next poll's showPoll makes them visible again.
                        apiService?.pollOptions?.visibility = View.GONE
                        apiService?.tvPoll?.setText(R.string.live_poll_answered)
                    }
                }
            }

        // leaving by back asks first (DialogButtonCallback)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back does not finish the activity by itself here; the dialog's callback decides.
            override fun handleOnBackPressed() {
                ConfirmationDialog.newInstance(getString(R.string.cancel), getString(R.string.live_leave),
                    getString(R.string.live_leave_question), null).apply {
                    setCallback(DialogButtonCallback(this))
                }.show(supportFragmentManager, ConfirmationDialog.TAG)
            }
        })

        // The first draw runs before any peer arrives, so it shows an empty list and the initial
        // button texts.
        refreshSessionUi()
        // the session goes on only where no recording app is installed (BlockedPackagesCallback)
        val blockedPackages: ArrayList<String>? = getSharedPreferences("blocked_packages", MODE_PRIVATE).getString("packages", null)
            ?.let { gson.fromJson(it, StringListTypeToken().type) }
        // The blocked list is read as JSON from the "blocked_packages" preferences. When no list
        // is stored, null reaches the checker.
        HarmfulPackageChecker(this).checkHarmfulApps(blockedPackages, BlockedPackagesCallback(lifecycleScope, this))
    }

    /**
     * Held so the end-session result can be passed to the dialog that asked for it.
     */
    private var endSessionDialog: ConfirmationDialog? = null

    /** The tutor ends the session once they confirm: the room hears of it, then the backend records the end. */
    private fun confirmEndSession() {
        // Confirming marks the end as the tutor's before anything is sent. The backend call waits
        // for the "session_end" broadcast to succeed, and a failed send is only logged.
        endSessionDialog = ConfirmationDialog.newInstance(getString(R.string.cancel), getString(R.string.live_end_session),
            getString(R.string.live_end_session_question), null).apply {
            setCallback(object : ActionCallback {
                override fun onPositiveClick() {
                    mLiveSessionViewModel.isEndedByTutor = true
                    sendToRoom(getString(R.string.tutor_ended_session), "session_end") { mLiveSessionViewModel.endSession() }
                }

                override fun onNegativeClick() = Unit
            })
            show(supportFragmentManager, ConfirmationDialog.TAG)
        }
    }

    override fun onResume() {
        super.onResume()
        // Set after super.onResume and cleared before super.onPause, so it is true only while the
        // activity is resumed.
        inForeground = true
    }

    override fun onPause() {
        inForeground = false
        super.onPause()
    }

    override fun onDestroy() {
        // The countdown is cancelled before the player is released, and the player is released
        // only if a stream was ever played.
        stopTimers()
        presenter?.release()
        super.onDestroy()
    }

    /**
     * Leaves the room and closes the screen; the view release it starts is queued and runs after
     * the other two.
     */
    private fun leaveAndFinish() {
        disposeWebRtcView()
        resetSession()
        finish()
    }

    /**
     * Work runs on the main dispatcher in lifecycleScope, so it is cancelled with the activity and
     * does not start after onDestroy.
     */
    private fun launchOnMainThread(block: suspend CoroutineScope.() -> Unit) {
        lifecycleScope.launch(Dispatchers.Main, block = block)
    }

    /**
     * One shared Gson serves metadata, polls, answers and the blocked-package list.
     */
    private val gson = Gson()

    /** A peer's raised hand, as its metadata says. */
    private fun isHandRaised(peer: HMSPeer): Boolean =
        peer.metadata.isNotEmpty() && gson.fromJson(peer.metadata, HMSMetaData::class.java)?.handraiseStatus == "raised"

    /** A message to the room; what follows runs once it is sent. */
    private fun sendToRoom(message: String, type: String, onSent: () -> Unit) {
        // With no SDK instance nothing is sent and onSent does not run. A send error is passed to
        // handleHmsError, which only logs it.
        HmsSdkHolder.getHmsSdk()?.sendBroadcastMessage(message, type, object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) = onSent()

            override fun onError(error: HMSException) = handleHmsError(error, HmsErrorCode.HMS_STANDARD_ERR)
        })
    }

    /** What the other peers send: chat, a poll (the tutor's) or an answer to it (a student's). */
    private fun onRoomMessage(message: HMSMessage) {
        // Types match the strings used by the sendToRoom callers. Anything else, including
        // "mic_status", is shown as a toast with the message text.
        when (message.type) {
            "chat" -> mLiveSessionViewModel.addChatMessage(ChatMessage(message.sender?.name ?: "", Date(), message.message, false))
            "poll" -> {
                // the poll starts with no answers and its duration (InitPollDataCoroutine)
                mLiveSessionViewModel.createdPoll = gson.fromJson(message.message, CreatedPollData::class.java)
                // A student takes up the tutor's poll the same way the tutor takes up their own
                // after sending it.
                InitPollDataCoroutine(true, this)()
                showPoll()
            }
            // the tutor has ended the session: the student leaves it (TutorEndedSessionCoroutine)
            "session_end" -> TutorEndedSessionCoroutine(this).run()
            "poll_answer" -> {
                // Every peer counts each answer it hears, but only the tutor redraws the tally.
                mLiveSessionViewModel.countPollAnswer(gson.fromJson(message.message, PollSubmitOptionData::class.java))
                if (isTutor) showPoll()
            }
            else -> genericToastMessage(message.message, Toast.LENGTH_SHORT)
        }
    }

    /** The poll in progress: the tutor sees each option's votes, a student the options to answer. */
    private fun showPoll() {
        // With no binding or no current poll, nothing is shown.
        val binding = apiService ?: return
        val poll = mLiveSessionViewModel.createdPoll ?: return
        binding.pollLayout.visibility = View.VISIBLE
        if (isTutor) {
            // Counts are matched to options by index, and a missing result counts as 0: with
            // options A to D and results for two options, C and D show 0.
            val results = mLiveSessionViewModel.pollResults()?.results.orEmpty()
            binding.tvPoll.text = poll.question + "\n" + poll.options.mapIndexed { i, option ->
                "$option: ${results.getOrNull(i)?.totalVoteCount ?: 0}"
            }.joinToString("  ")
            binding.pollOptions.visibility = View.GONE
        } else {
            binding.tvPoll.text = poll.question
            binding.pollOptions.visibility = View.VISIBLE
            // Buttons past the poll's option count are hidden; with the four fixed options, all
            // four show.
            listOf(binding.btnPollOption1, binding.btnPollOption2, binding.btnPollOption3, binding.btnPollOption4)
                .forEachIndexed { i, button ->
                    button.text = poll.options.getOrNull(i)
                    button.visibility = if (i < poll.options.size) View.VISIBLE else View.GONE
                }
        }
    }

    /** The room's peers, and the microphone's and camera's state. */
    private fun refreshSessionUi() {
        // Nothing is drawn before the binding exists, and a missing peer list is treated as empty.
        val binding = apiService ?: return
        val peers = mLiveSessionViewModel.peersLiveData.value.orEmpty()
        // Each line reads "name (role)", with the hand-raised label added when that peer's
        // metadata says "raised".
        binding.tvPeers.text = peers.joinToString("\n") {
            "${it.name} (${it.hmsRole.name})" + if (isHandRaised(it)) " " + getString(R.string.live_hand_raised) else ""
        }
        binding.btnMic.setText(if (isAudioOn) R.string.live_mute_mic else R.string.live_unmute_mic)
        // how many others are in the room (CountdownTextUpdater)
        CountdownTextUpdater(this, peers.size)()
        // The camera text is refreshed last, from isVideoOn.
        refreshCameraOption()
    }

    private fun refreshCameraOption() {
        apiService?.btnCamera?.setText(if (isVideoOn) R.string.live_camera_off else R.string.live_camera_on)
    }

    private fun handleHmsError(error: HMSException, code: HmsErrorCode) {
        // Only logs the operation's code and the SDK's own code and message; no dialog or state
        // change follows.
        AppLogger.log(TAG, "$code: ${error.code} ${error.message}")
    }

    private fun onWebRtcDisposed() {
        apiService?.placeholderView?.visible()
    }

    private fun handleRoomUpdate() {
        mLiveSessionViewModel.refreshSession()
    }

    /** Leaves the room; the session is off. */
    private fun resetSession() {
        // No listener is passed, so whether the leave succeeds is not observed. sessionState
        // returns to 0 at once.
        HmsSdkHolder.getHmsSdk()?.leave(null)
        mLiveSessionViewModel.sessionState = 0
    }

    internal fun isActivityInForeground(): Boolean = inForeground

    fun updateMicState(mute: Boolean) {
        // Stores the opposite of mute and redraws, so the mic button text follows.
        isAudioOn = !mute
        refreshSessionUi()
    }

    /** A recording app is on the device: the session is left, and the leave dialog says which app. */
    fun handleHarmfulApps() {
        resetSession()
        // The room is left before the dialog exists. The dialog cannot be dismissed by back or an
        // outside touch, and its OK finishes the activity.
        leaveDialog = AlertDialog.Builder(this).setPositiveButton(R.string.ok) { _, _ -> finish() }.setCancelable(false).create()
    }

    /** No recording app: the backend gives the session's room. */
    fun proceedWithSession() = mLiveSessionViewModel.joinSession(intent.getStringExtra("LIVE_SESSION_ID")?.toIntOrNull() ?: -1)

    /**
     * Draws the icon at the button's start; 0 clears it, which matches getCameraIcon(false).
     */
    fun setCameraIcon(@DrawableRes icon: Int) {
        apiService?.btnCamera?.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    }

    /** The camera's icon while the room allows cameras, none while it does not. */
    fun getCameraIcon(allowed: Boolean): Int = if (allowed) android.R.drawable.ic_menu_camera else 0

    fun setCameraState(on: Boolean) {
        isVideoOn = on
        // Unlike the camera button, this sets the state outright instead of toggling it.
        HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.setMute(!on)
        refreshSessionUi()
    }

    /** The room's count takes in this peer. */
    fun isSelfCounted(): Boolean = HmsSdkHolder.getHmsSdk()?.localPeer != null

    fun leaveSession() = resetSession()

    fun navigateBack() = finish()

    fun setVolumeControl() {
        // Hardware volume keys then change media volume while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    fun runWithDelay(action: () -> Unit, delayMillis: Long) {
        // The action is dropped if the activity is destroyed before the delay ends, since
        // lifecycleScope is cancelled then.
        lifecycleScope.launch {
            delay(delayMillis)
            action()
        }
    }

    /**
     * finishAfterDelay and hideAfterDelay both go through runWithDelay, so both are dropped on
     * destroy in the same way.
     */
    fun finishAfterDelay(delayMillis: Long) = runWithDelay({ leaveAndFinish() }, delayMillis)

    fun hideAfterDelay(delayMillis: Long) = runWithDelay({ apiService?.flPlayer?.inVisible() }, delayMillis)

    fun resetErrorState() {
        hmsErrorVisible = false
        hmsReconnecting = false
    }

    /**
     * The current countdown is stopped in every case; a new one starts only for a positive value,
     * so 0 leaves it stopped.
     */
    fun restartTimer(fromMillis: Long) {
        stopTimers()
        if (fromMillis > 0) startCountdown(fromMillis)
    }

    fun onHlsViewDisposed() {
        apiService?.placeholderView?.visible()
    }

    fun resetStreamState() {
        // Stops playback only if a player exists, and keeps that player for later streams.
        presenter?.stop()
    }

    fun setLiveState(live: Boolean) {
        isLive = live
        // LiveViewUtils maps the flag to the live tag's visibility.
        apiService?.controls?.tvLiveTag?.visibility = LiveViewUtils.toVisibility(live)
    }

    fun showMessage(@StringRes message: Int) = showMessage(getString(message))

    /**
     * A null icon makes the custom toast hide its icon view.
     */
    fun showMessage(message: String) = genericCustomToastMessage(message, null)

    fun showMessageWithIcon(message: String, @DrawableRes icon: Int) = genericCustomToastMessage(message, icon)

    fun onHmsErrorDismissed() = leaveAndFinish()

    /**
     * Stops the countdown and leaves the room; the activity stays open.
     */
    fun finishSession() {
        stopTimers()
        resetSession()
    }

    /** Joins the session's room again after the delay. */
    fun reconnectSession(delayMillis: Long) = runWithDelay({ mLiveSessionViewModel.joinSession(mLiveSessionViewModel.sessionId) }, delayMillis)

    fun showStartingSoonMessage(message: String) = showStatusMessage(message)

    fun updateLeaderboardState() {
        // Only clears the loading flag.
        isLeaderboardLoading = false
    }

    fun showLeaderboard(fragment: Fragment) {
        // Replaces whatever fragment sits in flPlayer. commitAllowingStateLoss lets this run after
        // state is saved, at the cost of the change being lost if that state is restored.
        supportFragmentManager.beginTransaction().replace(R.id.flPlayer, fragment).commitAllowingStateLoss()
    }

    /** On a tablet the leaderboard takes the peers' place. */
    fun updateTabletLayout() {
        apiService?.tvPeers?.visibility = View.GONE
    }

    fun showLeaderboardOverlay(fragment: Fragment) = showLeaderboard(fragment)

    fun refreshControls() = refreshSessionUi()

    fun showSnackbar(message: String, duration: Int, maxLines: Int) {
        // Needs the binding, which is accessed with !!. The text view is found by Material's
        // snackbar_text id, and the snackbar is kept in the snackbar field.
        snackbar = Snackbar.make(apiService!!.root, message, duration).also {
            it.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.maxLines = maxLines
            it.show()
        }
    }

    /** The microphone may be used (a student's while the tutor lets the room speak). */
    fun setMicStatus(enabled: Boolean) {
        // Disables only the button; the audio track is not muted here.
        apiService?.btnMic?.isEnabled = enabled
    }

    fun showErrorMessage(message: String) = mLiveSessionViewModel.showError(message)

    fun onPeerConnected() = refreshSessionUi()

    /**
     * True only when both camera and microphone permissions are granted.
     */
    fun isPermissionGranted(): Boolean = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        .all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    fun requestPermission(permission: String, requestCode: Int, flags: Int) =
        ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)

    fun refreshSessionState() = mLiveSessionViewModel.refreshSession()

    fun setExoPlayerUrl(url: String) {
        exoPlayerUrl = url
    }

    fun onSessionReady() = refreshSessionUi()

    suspend fun hideRequestCardAfterInterval() {
        // Suspends in the caller's coroutine, so cancelling that coroutine during the 3 s leaves
        // the card shown.
        delay(3000)
        apiService?.handRaised?.hide()
    }

    /** The local peer's hand, as the view model has it, goes to the room; the screen follows the room's settings. */
    fun refreshLiveState() {
        // The raised state is taken from the view model, not from the peer, and written to the
        // metadata as JSON with "raised" or "withdrawn".
        val raised = mLiveSessionViewModel.handRaiseStatus == HandRaiseStatus.HR_REQ_RAISED
        HmsSdkHolder.getHmsSdk()?.changeMetadata(gson.toJson(HMSMetaData(handraiseStatus = if (raised) "raised" else "withdrawn")),
            object : HMSActionResultListener {
                override fun onSuccess() {
                    // The button text changes only after the SDK accepts the metadata; an error is
                    // only logged.
                    apiService?.btnHandRaise?.setText(if (raised) R.string.live_lower_hand else R.string.live_raise_hand)
                }

                override fun onError(error: HMSException) = handleHmsError(error, HmsErrorCode.HMS_STANDARD_ERR)
            })
        // The settings are applied at once, without waiting for the metadata result.
        applyLiveState(mLiveSessionViewModel.state)
    }

    /** The room's settings: hand raise and chat allowed or not. */
    fun applyLiveState(state: HMSMetaDataValues) {
        // hr enables the hand-raise button, and chat enables the send button.
        apiService?.btnHandRaise?.isEnabled = state.hr
        apiService?.btnSend?.isEnabled = state.chat
    }

    fun showProgress(progress: Int) {
        apiService?.waitingView?.visible()
    }

    fun hideLoader() {
        apiService?.waitingView?.visibility = View.GONE
    }

    fun updateStatusUi() = setLiveState(mLiveSessionViewModel.isSessionLive())

    fun showStatusMessage(message: String) {
        apiService?.statusView?.text = message
        apiService?.statusView?.visible()
    }

    fun dismissDialogs() {
        dialog?.dismiss()
        hmsErrorDialog?.dismiss()
        endErrorDialog?.dismiss()
    }

    fun startPlayback() {
        presenter?.play()
    }

    /**
     * Sets only the flag; no countdown is created here.
     */
    fun startTimers() {
        timerRunning = true
    }

    fun stopTimers() {
        // The countdown is cancelled and dropped, so a later startCountdown creates a new one.
        countdown?.cancel()
        countdown = null
        timerRunning = false
    }

    /** The session's time left counts down (SessionCountdownTimer) into the view model's timer state. */
    fun startCountdown(millis: Long) {
        // Cancels the old countdown first, so a restart never leaves two running. A duration of 45
        // from durationLiveData arrives here as 2,700,000 ms.
        countdown?.cancel()
        countdown = SessionCountdownTimer(millis, this).also { it.start() }
        timerRunning = true
    }

    fun enableControls() {
        apiService?.btnMic?.isEnabled = true
        apiService?.btnCamera?.isEnabled = true
    }

    /** The room's settings kept in its session store. */
    fun storeAcknowledgements(values: HMSMetaDataValues) {
        // Stores the settings in the view model, then applies them to the buttons.
        mLiveSessionViewModel.state = values
        applyLiveState(values)
    }

    fun getUserName(): String = dataManager.getUserName() ?: ""

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** Plays the session's stream (HLS) for a viewer. */
    private fun playStream(url: String) {
        // The player is built once; later calls replace its media item and start the new url.
        if (!this::liveExoPlayer.isInitialized) liveExoPlayer = ExoPlayer.Builder(this).build()
        liveExoPlayer.setMediaItem(MediaItem.fromUri(url))
        liveExoPlayer.prepare()
        liveExoPlayer.play()
    }

    /**
     * Keeps the current typeface family and makes it bold.
     */
    private fun TextView.styleDuration() {
        setTypeface(typeface, Typeface.BOLD)
    }



    /**
     * Switches between cameras. On success it advances pollIndex when asked and, while joined,
     * mirrors the preview for a front camera. The camera text refreshes right after the switch is
     * requested, not after its result.
     */
    private fun updateCameraOptionForTutor(updatePollIndex: Boolean) {
        launchOnMainThread {
            HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.switchCamera(object : HMSActionResultListener {
                override fun onSuccess() {
                    AppLogger.log(TAG ,"switch Camera successFull")
                    if (updatePollIndex) {
                        pollIndex = LiveViewUtils.nextPollIndex(pollIndex)
                    }
                    if (mLiveSessionViewModel.sessionState == 1) {
                        // Anything other than BACK counts as front: BACK gives no mirror, while
                        // FRONT or a missing setting gives a mirror.
                        val isFrontCamera = HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name?.equals((HMSVideoTrackSettings.CameraFacing.BACK.name)) != true
                        apiService?.localGLSurfaceView?.setMirror(isFrontCamera)
                    }
                }

                override fun onError(error: HMSException) {
                    handleHmsError(error, HmsErrorCode.HMS_ERR_SWITCH_CAMERA)
                    AppLogger.log(TAG ,"switch Camera error: ${error.message}")
                }

            })
            refreshCameraOption()
        }
    }

    private fun disposeWebRtcView() {
        launchOnMainThread {
            // Sinks are removed before the view is released; then both track references are
            // dropped and rendering is turned off.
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
                LiveViewUtils.hide(renderer)
            }

            // The placeholder shows where the video was.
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
            // The message embeds the error code as text.
            val errorMessage: String  = getString(R.string.label_live_session_connectivity_error, error.code.toString())

            when (error.code) {
                // Code 400 turns both local flags off, shows the error and leaves the room.
                400 -> {
                    isAudioOn = false
                    isVideoOn = false
                    mLiveSessionViewModel.showError(errorMessage)
                    resetSession()
                }

                // The listed codes show the rejoin message instead of the connectivity one, and
                // also leave the room.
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

                // Code 1003 turns video off without leaving the room. In the background it also
                // turns audio off and shows the slow-network error with the code in brackets, for
                // example "...(1003)". In the foreground audio stays on and only a toast shows.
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
                    // Other codes leave the room only when the SDK marks the error terminal;
                    // otherwise they are only logged.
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

    /**
     * Registers a new observer on each call, and writes the url it picks into the Ref so the
     * caller can read it.
     */
    private fun observeStreamUrl(
        streamUrl: Ref.ObjectRef<String>,
        defaultHlsUrl: String
    ) {
        launchOnMainThread {
            mLiveSessionViewModel.streamUrlLiveData.observe(this@LiveSessionActivity, Observer<HmsStreamUrlResponse?> {
                // A null response or null data falls back to the default url.
                streamUrl.element = it?.data ?: defaultHlsUrl
                // An empty url also falls back: data "" plays defaultHlsUrl.
                if (streamUrl.element.isNotEmpty())
                    playStream(streamUrl.element)
                else
                    playStream(defaultHlsUrl)
            })
        }
    }

    /**
     * Does nothing until a player exists, and nothing when the controls are missing.
     */
    internal fun updateSeekUI(durationFour: Long? = null, isEnabled: Boolean = false) {
        launchOnMainThread {
            if (!this@LiveSessionActivity::liveExoPlayer.isInitialized) return@launchOnMainThread
            val exoPlayer = liveExoPlayer
            // A passed position overrides the player's current one.
            val currentPosition = durationFour ?: exoPlayer.getCurrentPosition()
            val controls = apiService?.controls ?: return@launchOnMainThread

            // For the seek test below, && binds before ||: a position of 50,000 ms in a 120,000 ms
            // stream gives 60,000 < 120,000, so the stream is seekable. A duration of 0 is not
            // seekable unless isEnabled forces it.
            controls.tvDuration.styleDuration()

            // Seekable while more than 10 s of a known duration remain, or when forced
            val isSeekable = currentPosition + 10 * 1_000 < exoPlayer.getDuration() &&
                    exoPlayer.getDuration() != 0L || isEnabled
            // Play/Pause Buttons Visibility
            controls.playButton.visibility = LiveViewUtils.toVisibility(isSeekable)
            controls.pauseButton.visibility = LiveViewUtils.toVisibility(!isSeekable)

            // Seekbar Enable/Disable
            controls.seekBar.isEnabled = isSeekable
            controls.seekBar.alpha = if (isSeekable) 1.0f else 0.5f

            Log.i("##", "6")
            // True only when the seek controls are disabled and audio is off.
            isCameraMuted = !isSeekable && !isAudioOn
        }
    }



    /**
     * Hides the placeholder and redraws; it does not finish the activity.
     */
    class FinishActivityCoroutine(private val activity: LiveSessionActivity){
        fun invoke(){
            getApiService(activity)?.placeholderView?.visibility = View.GONE
            refreshSessionUi(activity)
        }
    }

    /**
     * NonCancellable covers the whole refresh, including its 5 s delay, so invoke returns no
     * sooner than 5 s after the refresh even if the caller is cancelled.
     */
    class StartSessionCoroutine(private val activity: LiveSessionActivity){
        suspend fun invoke(){
            // the refresh runs to completion even if the calling scope is cancelled
            withContext(NonCancellable) {
                RefreshViewModelCoroutine(activity).invoke()
            }
        }
    }

    /**
     * Shows the in-layout toast: after 0.8 s it sets the text and icon, tints the icon white, and
     * hides the toast 3 s later, about 3.8 s after the call.
     */
    class ShowCustomToastCoroutine(private val activity: LiveSessionActivity,
        private val text: String,
        private val iconRes: Int?
    ){
        suspend fun invoke(){
            delay(800)
            getApiService(activity)?.messageText?.text = text
            getApiService(activity)?.toastLayout?.visible()
            // With no icon, the icon view is made invisible; the tint below is still applied.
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
            getApiService(activity)?.toastIcon?.setColorFilter(
                ContextCompat.getColor(activity, R.color.white), PorterDuff.Mode.SRC_IN
            )
            // Two toasts close together share one layout: the later text replaces the earlier one,
            // and the earlier call's hide still runs 3.8 s after it began.
            delay(3000)
            getApiService(activity)?.toastLayout?.inVisible()
        }
    }

    private fun genericCustomToastMessage(text: String, @DrawableRes iconRes: Int?) {
        ShowCustomToastCoroutine(this@LiveSessionActivity,text, iconRes).also {
            // Runs in lifecycleScope, so a pending toast is dropped when the activity is
            // destroyed.
            lifecycleScope.launch { it.invoke() }
        }
    }

    class RefreshViewModelCoroutine(private val activity: LiveSessionActivity){
        /**
         * Refreshes, then holds the caller for 5 s.
         */
        suspend fun invoke(){
            getViewModel(activity).refreshSession()
            delay(5000)
        }
    }

    class SetSeekUiVisibilityCoroutine(private val activity: LiveSessionActivity,
        private val visible: Boolean
    ){
        fun invoke(){
            // The seek bar and its label follow the same flag.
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
        /**
         * Not a suspend function; genericToastMessage launches it in lifecycleScope so it is
         * posted on the main thread.
         */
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
     * Sorts an SDK track update into the view model's LiveData. TRACK_ADDED redraws and routes
     * screen video to the screen-share slot and a tutor's video and audio to the tutor slots;
     * TRACK_REMOVED clears slots by source. Other update kinds change nothing.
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
                // For seekable content the player view is used, and the placeholder and
                // screen-share views are hidden.
                if (getViewModel(activity).isSeekableContent()) {
                    setPlayerMode(activity, 1)
                    getApiService(activity)?.placeholderView?.visibility = View.GONE
                    getApiService(activity)?.screenShareView?.visibility = View.GONE
                }

                // The tutor surface is set up on the first added track only, because the view
                // model keeps the flag for later tracks.
                if(!getViewModel(activity).isAmTrackInited()) {
                    applogger(TAG, "initing tutor surfaceview")
                    initTutorSurfaceView(activity)
                    getViewModel(activity).setAmTrackInited(true)
                }

                if (track.source == "screen") {
                    applogger(
                        TAG,
                        "onTrackUpdate: TRACK_ADDED: SCREEN: " +
                                "condition check:v: ${track is HMSVideoTrack}; a: ${track is HMSAudioTrack}; " +
                                "rv: ${track is HMSRemoteVideoTrack}; ra: ${track is HMSRemoteAudioTrack}; "
                    )
                    // Only a screen video track is kept; a screen audio track is logged and
                    // otherwise dropped.
                    if (track is HMSVideoTrack) {
                        getViewModel(activity).getScreenShareTrack().setValue(track)
                        Log.i(TAG, "onTrackUpdate: adding screen track: 1")
                    }
                } else {
                    // The role name must equal "tutor" exactly; tracks of other roles are not
                    // stored.
                    if (peer.hmsRole.name == "tutor"){
                        if (track is HMSVideoTrack) {
                            applogger(TAG, "onTrackUpdate: TRACK_ADDED: ${track.source}")
                            getViewModel(activity).getTutorVideoTrack().setValue(track)
                        }
                    }

                    if(peer.hmsRole.name == "tutor") {
                        // Only a remote tutor audio track has its volume set; a local audio
                        // track is kept without a volume change.
                        if (track is HMSAudioTrack) {
                            getViewModel(activity).setTutorAudioTrack(track)
                            (track as? HMSRemoteAudioTrack)?.setVolume(
                                getViewModel(activity).getTutorVolume()
                            )
                        }
                    }
                }
            }

            else if(update == HMSTrackUpdate.TRACK_REMOVED) {
                // Removal is decided by source alone: a screen video clears the screen-share slot,
                // and a "regular" video clears the tutor video slot. Audio removals change
                // nothing.
                applogger(TAG,"onTrackUpdate: TRACK_REMOVED; source: ${track.source}")
                if(track.source == "screen"){
                    if(track is HMSVideoTrack) {
                        getViewModel(activity).getScreenShareTrack().setValue(null)
                    }
                } else if(track.source == "regular"){
                    if(track is HMSVideoTrack)
                        getViewModel(activity).getTutorVideoTrack().setValue(null)
                }
            }
        }
    }

    /**
     * Switches to the player view, hides the local preview and asks the player to play when ready.
     * getPresenter needs the player that playStream builds.
     */
    class RightOptionClickedCoroutine(private val activity: LiveSessionActivity){
        fun invoke(){
            getApiService(activity)?.exoPlayerAm?.visible()
            getApiService(activity)?.localGLSurfaceView?.inVisible()
            getPresenter(activity).setPlayWhenReady(true)
        }
    }

}

/**
 * A function object returning the SessionManager singleton, for code that takes a () ->
 * SessionManager.
 */
object DefaultSessionManagerProvider : () -> SessionManager {
    override fun invoke(): SessionManager = SessionManager.getInstance()
}
