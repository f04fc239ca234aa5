// Stand-in for the 100ms video SDK (live.hms.video), which no registry serves. It stands for the
// video server and the device's camera and microphone: joining asks the stand-in backend for the
// room that the token names (its peers: the session's, as the backend lists them), local tracks
// mute and unmute, messages go to the room through the backend, leaving ends it. It renders nothing.
package live.hms.video.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.HMSRole
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import java.net.HttpURLConnection
import java.net.URL

interface HMSActionResultListener {
    fun onSuccess()
    fun onError(error: HMSException)
}

interface HMSMessageResultListener {
    fun onSuccess(hmsMessage: HMSMessage)
    fun onError(error: HMSException)
}

interface HMSUpdateListener {
    fun onJoin(room: HMSRoom)
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer)
    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer)
    fun onMessageReceived(message: HMSMessage)
    fun onError(error: HMSException)
}

/**
 * Unlike the 100ms SDK, which keeps a live connection to its own servers and renders media, this
 * stub makes plain HTTP requests to the app's backend and renders nothing. The backend's address
 * comes from the valmera.base.url system property, or else from the app's base_url string.
 */
class HMSSDK private constructor(private val context: Context) {

    class Builder(private val context: Context) {
        fun build(): HMSSDK = HMSSDK(context.applicationContext)
    }

    private val main = Handler(Looper.getMainLooper())
    private var listener: HMSUpdateListener? = null
    @Volatile
    private var token: String? = null
    private var room: HMSRoom? = null

    var localPeer: HMSLocalPeer? = null
        private set

    fun isJoined(): Boolean = room != null

    fun getRoom(): HMSRoom? = room

    fun getPeers(): List<HMSPeer> = room?.peerList.orEmpty()

    fun getRemotePeers(): List<HMSPeer> = getPeers().filter { !it.isLocal }

    /** Joins the room of the token: the backend answers with its peers; an unknown token is an error. */
    fun join(config: HMSConfig, listener: HMSUpdateListener) {
        this.listener = listener
        Thread {
            try {
                val data = request("GET", "v2/live/rooms/" + config.authtoken, null).getAsJsonObject("data")
                val local = data.getAsJsonObject("localPeer")
                val peer = HMSLocalPeer(local.get("peerId").asString, config.userName, HMSRole(local.get("role").asString),
                    HMSLocalAudioTrack(this, "audio-" + local.get("peerId").asString),
                    HMSLocalVideoTrack(this, "video-" + local.get("peerId").asString))
                val peers = mutableListOf<HMSPeer>(peer)
                // The peer list is fixed once the join completes. Unlike the 100ms SDK, no
                // PEER_JOINED or PEER_LEFT updates arrive later, so peers who join afterwards
                // never appear.
                for (element in data.getAsJsonArray("peers")) {
                    val other = element.asJsonObject
                    peers.add(HMSRemotePeer(other.get("peerId").asString, other.get("name").asString, HMSRole(other.get("role").asString)))
                }
                main.post {
                    token = config.authtoken
                    localPeer = peer
                    room = HMSRoom(data.get("roomId").asString, peers)
                    listener.onJoin(room!!)
                    listen(config.authtoken)
                }
            } catch (e: Exception) {
                main.post { listener.onError(HMSException(4005, e.message ?: "join failed", isTerminal = true)) }
            }
        }.apply { isDaemon = true }.start()
    }

    /** A message to every peer of the room, through the room (the backend keeps it). */
    fun sendBroadcastMessage(message: String, type: String, listener: HMSMessageResultListener) {
        val token = this.token ?: return listener.onError(HMSException(1003, "Not in a room"))
        val body = JsonObject().apply { addProperty("message", message); addProperty("type", type) }
        Thread {
            try {
                request("POST", "v2/live/rooms/$token/messages", body)
                main.post { listener.onSuccess(HMSMessage(message, type, localPeer)) }
            } catch (e: Exception) {
                main.post { listener.onError(HMSException(1003, e.message ?: "send failed")) }
            }
        }.apply { isDaemon = true }.start()
    }

    /** The local peer's metadata (e.g. a raised hand), told to the room through the backend. */
    fun changeMetadata(metadata: String, listener: HMSActionResultListener) {
        val peer = localPeer ?: return listener.onError(HMSException(1003, "Not in a room"))
        val token = this.token ?: return listener.onError(HMSException(1003, "Not in a room"))
        val body = JsonObject().apply { addProperty("metadata", metadata) }
        Thread {
            try {
                request("POST", "v2/live/rooms/$token/metadata", body)
                main.post {
                    peer.setMetadataInternal(metadata)
                    this.listener?.onPeerUpdate(HMSPeerUpdate.METADATA_CHANGED, peer)
                    listener.onSuccess()
                }
            } catch (e: Exception) {
                main.post { listener.onError(HMSException(1003, e.message ?: "metadata failed")) }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * While in the room, what the other peers send reaches this one: the room's events (messages,
     * metadata changes) after the last one seen, every 300 ms.
     */
    private fun listen(roomToken: String) {
        // Unlike the SDK's pushed updates, this loop polls for events every 300 ms. after holds
        // the highest seq seen so far, and the loop ends once leave or a later join changes the
        // token.
        Thread {
            var after = 0
            while (token == roomToken) {
                try {
                    val events = request("GET", "v2/live/rooms/$roomToken/events?after=$after", null).getAsJsonObject("data").getAsJsonArray("events")
                    for (element in events) {
                        val event = element.asJsonObject
                        after = maxOf(after, event.get("seq").asInt)
                        main.post { dispatch(roomToken, event) }
                    }
                    Thread.sleep(300)
                } catch (e: Exception) {
                    break
                }
            }
        }.apply { isDaemon = true }.start()
    }

    private fun dispatch(roomToken: String, event: JsonObject) {
        if (token != roomToken) return
        // An event from a peer missing from the join-time list is dropped.
        val sender = getPeers().firstOrNull { it.peerID == event.get("peerId").asString } ?: return
        if (event.get("kind").asString == "metadata") {
            sender.setMetadataInternal(event.get("metadata").asString)
            listener?.onPeerUpdate(HMSPeerUpdate.METADATA_CHANGED, sender)
        } else {
            listener?.onMessageReceived(HMSMessage(event.get("message").asString, event.get("type").asString, sender))
        }
    }

    /** Leaves the room; the backend drops the peer from it. */
    fun leave(listener: HMSActionResultListener? = null) {
        val token = this.token
        this.token = null
        room = null
        localPeer = null
        this.listener = null
        if (token == null) {
            listener?.onSuccess()
            return
        }
        Thread {
            try {
                request("POST", "v2/live/rooms/$token/leave", JsonObject())
                main.post { listener?.onSuccess() }
            } catch (e: Exception) {
                main.post { listener?.onError(HMSException(1003, e.message ?: "leave failed")) }
            }
        }.apply { isDaemon = true }.start()
    }

    internal fun onLocalTrackMuted(track: HMSTrack) {
        val peer = localPeer ?: return
        listener?.onTrackUpdate(if (track.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED, track, peer)
    }

    private fun request(method: String, path: String, body: JsonObject?): JsonObject {
        val base = System.getProperty("valmera.base.url") ?: context.getString(
            context.resources.getIdentifier("base_url", "string", context.packageName))
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        val text = stream.bufferedReader().use { it.readText() }
        if (code >= 400) throw IllegalStateException("HTTP $code: $text")
        return JsonParser.parseString(text).asJsonObject
    }
}

private fun HMSPeer.setMetadataInternal(value: String) {
    metadata = value
}
