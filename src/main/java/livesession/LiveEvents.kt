package livesession

/** The session's stream has started playing. */
class StartPlaybackEvent

/** How many students are in the session (a hybrid session's count). */
class ActiveStudentsEvent(val inClass: Int, val activeStudents: Int)

/** The session's countdown: running (time left and time gone) or finished. */
sealed class SessionTimerState {
    class Running(val millisToFinish: Long, val millisElapsed: Long) : SessionTimerState()

    object Finished : SessionTimerState()
}
