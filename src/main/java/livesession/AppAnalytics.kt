package livesession

/** The app's analytics for the live session, one for the app. */
class AppAnalytics private constructor() {
    companion object {
        private val instance = AppAnalytics()

        fun getInstance(): AppAnalytics = instance
    }
}
