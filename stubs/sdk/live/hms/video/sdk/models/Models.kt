// Stand-in for the 100ms video SDK: a room, its peers and their roles, and a message between peers.
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack

class HMSRole(val name: String)

open class HMSPeer(
    val peerID: String,
    val name: String,
    val hmsRole: HMSRole,
    val isLocal: Boolean
) {
    open val audioTrack: HMSAudioTrack? = null
    open val videoTrack: HMSVideoTrack? = null
    var metadata: String = ""
        internal set
}

class HMSLocalPeer internal constructor(
    peerID: String,
    name: String,
    hmsRole: HMSRole,
    override val audioTrack: HMSLocalAudioTrack,
    override val videoTrack: HMSLocalVideoTrack
) : HMSPeer(peerID, name, hmsRole, true)

class HMSRemotePeer(peerID: String, name: String, hmsRole: HMSRole) : HMSPeer(peerID, name, hmsRole, false)

class HMSRoom(val roomId: String, val peerList: List<HMSPeer>)

class HMSMessage(val message: String, val type: String, val sender: HMSPeer?)

/** Who joins: the name shown to the room and the token the backend gave for the session's room. */
class HMSConfig(val userName: String, val authtoken: String, val metadata: String = "")
