package livesession

/** The live session in progress: its id, while the session screen is open. */
class SessionManager private constructor() {
    var sessionId: Int = -1

    companion object {
        private val instance = SessionManager()

        fun getInstance(): SessionManager = instance
    }
}
