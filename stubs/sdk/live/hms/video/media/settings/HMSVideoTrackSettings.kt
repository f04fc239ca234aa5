// Stand-in for the 100ms video SDK: a local video track's settings (which camera it uses).
package live.hms.video.media.settings

class HMSVideoTrackSettings(val cameraFacing: CameraFacing = CameraFacing.FRONT) {
    enum class CameraFacing { FRONT, BACK }
}
