package livesession

import livesession.HmsSdkHolder
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The live session's shared parts: whether the room is recorded, whether the session has ended,
 * and the session's events (what is sent is read from getLiveEvents()).
 */
class AppComponentHolder private constructor() {
    private val events = Channel<Any>(Channel.UNLIMITED)
    var isRecording: Boolean = false
        private set
    var isSessionEnded: Boolean = false
        private set

    /** A room to record is there while the video SDK is. */
    val isAvailable: Boolean get() = HmsSdkHolder.getHmsSdk() != null

    fun startRecording() {
        isRecording = true
    }

    fun stopRecording() {
        isRecording = false
    }

    fun setSessionEnded(ended: Boolean) {
        isSessionEnded = ended
    }

    fun getEventBus(): AppComponentHolder = this

    fun getEventsSource(): AppComponentHolder = this

    fun send(event: Any) {
        events.trySend(event)
    }

    /** An event of the session by its code (e.g. 154, publishing started) with its message. */
    fun sendEvent(isError: Boolean, code: Int, message: String) = send(LiveEvent(isError, code, message))

    fun getLiveEvents(): ReceiveChannel<Any> = events

    class LiveEvent(val isError: Boolean, val code: Int, val message: String)

    companion object {
        private val instance = AppComponentHolder()

        fun getInstance(): AppComponentHolder = instance
    }
}
