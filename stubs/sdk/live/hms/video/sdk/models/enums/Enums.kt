// Stand-in for the 100ms video SDK: what changed in a room.
package live.hms.video.sdk.models.enums

enum class HMSTrackUpdate { TRACK_ADDED, TRACK_REMOVED, TRACK_MUTED, TRACK_UNMUTED }

enum class HMSPeerUpdate { PEER_JOINED, PEER_LEFT, METADATA_CHANGED }
