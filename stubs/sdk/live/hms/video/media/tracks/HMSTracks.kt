// Stand-in for the 100ms video SDK: the tracks of a room's peers. The stand-in carries no media:
// a track has its source and its muted state, and renders nothing into the sinks given to it.
package live.hms.video.media.tracks

import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK

abstract class HMSTrack(val trackId: String, val source: String) {
    var isMute: Boolean = false
        internal set
}

open class HMSAudioTrack(trackId: String, source: String = "regular") : HMSTrack(trackId, source)

open class HMSVideoTrack(trackId: String, source: String = "regular") : HMSTrack(trackId, source) {
    private val sinks = mutableListOf<Any>()

    fun addSink(sink: Any) {
        sinks.add(sink)
    }

    fun removeSink(sink: Any) {
        sinks.remove(sink)
    }
}

class HMSRemoteAudioTrack(trackId: String, source: String = "regular") : HMSAudioTrack(trackId, source) {
    private var level: Double = 10.0

    fun getVolume(): Double = level

    fun setVolume(volume: Double) {
        level = volume
    }
}

class HMSRemoteVideoTrack(trackId: String, source: String = "regular") : HMSVideoTrack(trackId, source)

/** The device's microphone: muting tells the room. */
class HMSLocalAudioTrack internal constructor(private val sdk: HMSSDK, trackId: String) : HMSAudioTrack(trackId) {
    fun setMute(mute: Boolean) {
        isMute = mute
        sdk.onLocalTrackMuted(this)
    }
}

/** The device's camera: muting tells the room; switching turns to the other camera. */
class HMSLocalVideoTrack internal constructor(private val sdk: HMSSDK, trackId: String) : HMSVideoTrack(trackId) {
    var settings: HMSVideoTrackSettings = HMSVideoTrackSettings()
        private set

    fun setMute(mute: Boolean) {
        isMute = mute
        sdk.onLocalTrackMuted(this)
    }

    fun switchCamera(listener: HMSActionResultListener) {
        if (!sdk.isJoined()) {
            listener.onError(HMSException(1003, "Not in a room"))
            return
        }
        settings = HMSVideoTrackSettings(
            if (settings.cameraFacing == HMSVideoTrackSettings.CameraFacing.FRONT) HMSVideoTrackSettings.CameraFacing.BACK
            else HMSVideoTrackSettings.CameraFacing.FRONT
        )
        listener.onSuccess()
    }
}
