package livesession

/** The live session's meeting settings, one for the app. */
class MeetingConfig private constructor() {
    companion object {
        private val instance = MeetingConfig()

        fun getInstance(): MeetingConfig = instance
    }
}
