// Stand-in for the 100ms video SDK (live.hms.video), which no registry serves: an SDK error.
package live.hms.video.error

class HMSException(
    val code: Int,
    override val message: String,
    val description: String = message,
    val isTerminal: Boolean = false
) : Exception(message)
