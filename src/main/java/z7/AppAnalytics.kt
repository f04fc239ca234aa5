package z7


/** The app's analytics (Firebase's) for the live session. */
class AppAnalytics private constructor() {
    companion object {
        private val instance = AppAnalytics()

        fun getInstance(): AppAnalytics = instance
    }
}
