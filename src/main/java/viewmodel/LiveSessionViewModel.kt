package viewmodel

import livesession.HmsSdkHolder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.PollSubmitOptionData
import co.valmera.app.data.model.antmedia.PollSubmittedDataHMS
import co.valmera.app.data.model.hms.ChatMessage
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.ui.base.Resource
import co.valmera.app.data.model.liveClasses.LiveClassSurveyQuestionModel
import co.valmera.app.data.model.liveClasses.LiveSurveyResponseModel
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.CompositeDisposable
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSPeer
import schedulers.SchedulerProvider
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.leaderboard.LeaderboardResponse.RankItem
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import livesession.AppComponentHolder
import livesession.SessionTimerState
import livesession.HandRaiseStatus
import livesession.SessionTimer
import javax.inject.Inject

/**
 * The live session (LiveSessionActivity): the backend's token for the session's video room, the
 * room's peers and tracks as the video SDK reports them, the session's errors, and its end.
 */
class LiveSessionViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) : ViewModel() {

    /** 1 while the session is on (joined), 0 before and after. */
    var sessionState: Int = 0
    var sessionId: Int = -1
    var localVideoTrack: HMSVideoTrack? = null
    var screenVideoTrack: HMSVideoTrack? = null

    val streamUrlLiveData = MutableLiveData<HmsStreamUrlResponse?>()
    val joinLiveData = MutableLiveData<Resource<String>>()
    val endLiveData = MutableLiveData<Resource<EndLiveClassResponseModel>>()
    val errorLiveData = MutableLiveData<String>()
    val peersLiveData = MutableLiveData<List<HMSPeer>>()
    val chatLiveData = MutableLiveData<List<ChatMessage>>(emptyList())
    /** The poll in progress, and (the tutor's) its answers: option index to votes. */
    var createdPoll: CreatedPollData? = null
    private val pollAnswers = mutableMapOf<Int, Int>()
    val surveyLiveData = MutableLiveData<Resource<Pair<String, ArrayList<LiveSurveyResponseModel>>>>()
    val feedbackLiveData = MutableLiveData<Resource<Boolean>>()

    private val screenShareTrack = MutableLiveData<HMSVideoTrack?>()
    private val tutorVideoTrack = MutableLiveData<HMSVideoTrack?>()
    private var tutorAudioTrack: HMSAudioTrack? = null
    private var renderingEnabled = false
    private var amTrackInited = false
    private var seekableContent = false

    fun getScreenShareTrack(): MutableLiveData<HMSVideoTrack?> = screenShareTrack

    fun getTutorVideoTrack(): MutableLiveData<HMSVideoTrack?> = tutorVideoTrack

    fun setTutorAudioTrack(track: HMSAudioTrack) {
        tutorAudioTrack = track
    }

    fun getTutorVolume(): Double = 10.0

    fun setRenderingEnabled(enabled: Boolean) {
        renderingEnabled = enabled
    }

    fun isSeekableContent(): Boolean = seekableContent

    fun isAmTrackInited(): Boolean = amTrackInited

    fun setAmTrackInited(inited: Boolean) {
        amTrackInited = inited
    }

    fun showError(message: String) {
        errorLiveData.value = message
    }

    fun addChatMessage(message: ChatMessage) {
        chatLiveData.value = chatLiveData.value.orEmpty() + message
    }

    fun startPoll(poll: CreatedPollData) {
        createdPoll = poll
        pollAnswers.clear()
    }

    /** A student's answer to the poll in progress (an answer to another poll is not counted). */
    fun countPollAnswer(answer: PollSubmitOptionData) {
        if (answer.pollId != createdPoll?.pollId) return
        val option = answer.selectedOption ?: return
        pollAnswers[option] = (pollAnswers[option] ?: 0) + 1
    }

    /** Each option's votes and share of the answers. */
    fun pollResults(): PollResultDataHMS? {
        val poll = createdPoll ?: return null
        val total = pollAnswers.values.sum()
        return PollResultDataHMS(poll.pollId, poll.options.indices.map { option ->
            val votes = pollAnswers[option] ?: 0
            PollSubmittedDataHMS(votes, if (total == 0) 0f else votes * 100f / total)
        })
    }

    /** The room's peers again, as the video SDK has them. */
    fun refreshSession() {
        peersLiveData.value = HmsSdkHolder.getHmsSdk()?.getPeers().orEmpty()
    }

    /** The backend's token for the session's room ({"data": {"authToken": ...}}). */
    fun joinSession(sessionId: Int) {
        this.sessionId = sessionId
        joinLiveData.value = Resource.loading()
        compositeDisposable.add(dataManager.joinLiveSession(dataManager.getAccessToken(), sessionId)
            .map { it.getAsJsonObject("data").get("authToken").asString }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ joinLiveData.value = Resource.success(it) }) { joinLiveData.value = Resource.error(it) })
    }

    /** The session's duration in minutes (the backend's details of the session). */
    val durationLiveData = MutableLiveData<Int>()

    fun fetchDuration() {
        compositeDisposable.add(dataManager.fetchLiveSession(dataManager.getAccessToken(), sessionId)
            .map { it.getAsJsonObject("data").get("duration").asInt }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ durationLiveData.value = it }) { errorLiveData.value = it.message })
    }

    /** The tutor ends the session: the backend records its end. */
    fun endSession() {
        endLiveData.value = Resource.loading()
        compositeDisposable.add(dataManager.endLiveSession(dataManager.getAccessToken(), sessionId, JsonObject())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ endLiveData.value = Resource.success(it) }) { endLiveData.value = Resource.error(it) })
    }

    /** The session's feedback survey: its id and questions. */
    fun fetchSurvey() {
        surveyLiveData.value = Resource.loading()
        compositeDisposable.add(dataManager.fetchLiveSurvey(dataManager.getAccessToken(), sessionId)
            .map {
                val data = it.getAsJsonObject("data")
                Pair(data.get("surveyId").asString, Gson().fromJson<ArrayList<LiveSurveyResponseModel>>(
                    data.getAsJsonArray("questions"), object : TypeToken<ArrayList<LiveSurveyResponseModel>>() {}.type))
            }
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ surveyLiveData.value = Resource.success(it) }) { surveyLiveData.value = Resource.error(it) })
    }

    /** The user's answers to the survey go to the backend. */
    fun submitFeedback(surveyId: String?, answers: ArrayList<LiveClassSurveyQuestionModel>) {
        val body = JsonObject().apply {
            addProperty("surveyId", surveyId)
            add("answers", Gson().toJsonTree(answers))
        }
        feedbackLiveData.value = Resource.loading()
        compositeDisposable.add(dataManager.submitLiveFeedback(dataManager.getAccessToken(), sessionId, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ feedbackLiveData.value = Resource.success(true) }) { feedbackLiveData.value = Resource.error(it) })
    }

    // The session's state as the listener, coroutine and job classes beside the activity read and set it.
    var isTutorAudioOn = false
    var isHandRaisePending = false
    var handRaiseStatus: HandRaiseStatus? = null
    var isStreamActive = false
    /** The room's settings (microphones, cameras, chat, hand raise allowed), and the last ones before a change. */
    var state = HMSMetaDataValues()
    var lastState: HMSMetaDataValues? = null
    var isEndSessionRequested = false
    var isTutorRole = false
    var isEndedByTutor = false
    var isPresenter = false
    var isRecordingEnabled = false
    var recordingStatus = ""
    var isExisting = false
    var sessionTitle = ""
    var leaderboardList: ArrayList<RankItem> = ArrayList()
    val showFallbackAlert = MutableLiveData<Boolean>()
    val timerState = MutableLiveData<SessionTimerState>()
    private val startSessionResponse = MutableLiveData<String>()
    private val timer = SessionTimer()
    private var audioMuted = false
    private var sessionActive = false
    private var sessionPending = true
    private var sessionEnded = false
    private var playbackStarted = false
    private var fitScreen = false
    /** Seconds of the session seen, by tab. */
    val sessionSeconds = mutableMapOf<Int, Int>()

    fun setAudioMuted(mute: Boolean) {
        audioMuted = mute
    }

    fun isAudioMuted(): Boolean = audioMuted

    fun sessionState(): HMSMetaDataValues = state

    /** The local camera is on: its track is there and not muted. */
    fun isCameraOn(): Boolean = HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.isMute == false

    fun isConnected(): Boolean = sessionState == 1

    fun isSessionLive(): Boolean = sessionState == 1 && sessionActive

    fun isExistingSession(): Boolean = isExisting

    /** Counts of a thousand and more are shown short (1.2k). */
    fun shouldFormatCount(): Boolean = (peersLiveData.value?.size ?: 0) >= 1000

    fun formatCount(count: Int, decimals: Int): String = "%.${decimals}fk".format(count / 1000.0)

    fun sessionLabel(): String = sessionTitle

    fun setFitScreenView() {
        fitScreen = true
    }

    fun updateSessionTime(seconds: Int, tab: Int) {
        sessionSeconds[tab] = seconds
    }

    fun sessionTimer(): SessionTimer? = timer

    fun sessionMeta(): String = "session $sessionId"

    fun setSessionEnded(ended: Boolean) {
        sessionEnded = ended
    }

    fun isSessionEnded(): Boolean = sessionEnded

    fun setTimerState(state: SessionTimerState) {
        timerState.value = state
    }

    /** A poll in the room's metadata starts (or restarts) the poll. */
    fun handleMetaDataChange(poll: CreatedPollData?, active: Boolean) {
        if (active && poll != null) startPoll(poll)
    }

    /** A peer is a student again: the room's peers are read anew. */
    fun onRoleChangedToStudent(participants: RoomParticipants) {
        refreshSession()
    }

    fun getStartSessionResponse(): LiveData<String> = startSessionResponse

    private var pollActive = false

    fun setPollActive(active: Boolean) {
        pollActive = active
    }

    fun setSessionActive(active: Boolean) {
        sessionActive = active
    }

    fun setSessionPending(pending: Boolean) {
        sessionPending = pending
    }

    fun startRecording() {
        AppComponentHolder.getInstance().startRecording()
        recordingStatus = "recording"
    }

    fun showErrorMessage(message: String) = showError(message)

    fun setPlaybackStarted(started: Boolean) {
        playbackStarted = started
    }

    /** The watermark of the user over the player is on (the org's setting). */
    fun getUserInfoVisibility(): Int = getOrganizationDetails()?.isWatermarkActive ?: 0

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.getCachedOrganizationDetails()

    fun getDataManager(): ApiService = dataManager

    override fun onCleared() {
        compositeDisposable.clear()
    }
}
