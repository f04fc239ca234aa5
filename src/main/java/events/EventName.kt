package events

/** The app's tracked events, with the ids that the event log uses for them. */
enum class EventName(val eventId: Int) {
    APP_LAUNCH(1)
}
