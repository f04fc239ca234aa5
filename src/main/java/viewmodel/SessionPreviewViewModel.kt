/*
 * Holds the lobby's state for the activity: the session's details and the user's camera,
 * microphone and tutor choices sit in plain fields that the activity reads and writes, and no
 * request is made here. The activity also keeps the audio recorder and analyzer here, and clearing
 * the view model stops the recorder.
 */
package viewmodel

import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import analyzer.AmplitudeAnalyzer
import audio.AudioRecorder
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HmsSessionResponse
import co.valmera.app.data.model.hms.HmsSessionV3Response
import permissions.AppPermission
import javax.inject.Inject

/**
 * The lobby before a live session (SessionPreviewActivity): the session it leads to, the camera
 * and microphone as the user set them, and the recorder that drives the sound level.
 */
class SessionPreviewViewModel @Inject constructor(private val application: Application) : ViewModel() {

    val hmsSessionLiveData = MutableLiveData<HmsSessionResponse>()
    val hmsSessionV3LiveData = MutableLiveData<HmsSessionV3Response>()

    /**
     * -1 here and below means not set yet.
     */
    var sessionId: Int = -1
    var sessionTitle: String = ""
    var sessionType: Int = -1
    var isNewServiceEnabled: Boolean = false
    var isExistingSession: String? = null
    var whoCalledMe: String = ""
    var isTrialClass: Boolean = false
    var agoraMode: Int = -1
    var isAgoraEnabled: Boolean = false
    var userRole: String? = null
    var meetingUrl: String? = null
    var paramList: ParamList? = null

    /**
     * The camera and microphone start on until the user turns them off.
     */
    var isCameraEnabled: Boolean = true
    var isMicEnabled: Boolean = true
    var isTutorVideoEnabled: Boolean = true
    var isTutorAudioEnabled: Boolean = true
    var tutorPrivateChat: Boolean = false
    var cameraFacing: Int = 0

    /**
     * Null until something sets them; nothing in this class creates them.
     */
    var audioRecorder: AudioRecorder? = null
    var amplitudeAnalyzer: AmplitudeAnalyzer? = null

    /** Of the permissions named, the ones not granted yet. */
    fun getPermissionRequests(vararg permissions: String): MutableList<AppPermission> =
        AppPermission.values().filter { permission ->
            permission.toString() in permissions &&
                ContextCompat.checkSelfPermission(application, permission.toString()) != PackageManager.PERMISSION_GRANTED
        }.toMutableList()

    /**
     * Only the recorder is stopped, and nothing happens when none was set; the analyzer is left as
     * it is.
     */
    override fun onCleared() {
        audioRecorder?.stop()
    }
}
