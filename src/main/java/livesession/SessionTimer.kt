package livesession

/** What happened to the session's time, by when: the events recorded with the session's details. */
class SessionTimer {
    enum class Event { TIMES_UP }

    val events = ArrayList<Pair<Event, String?>>()

    fun record(event: Event, sessionMeta: String?) {
        events.add(event to sessionMeta)
    }
}
