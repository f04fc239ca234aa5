package events

/** Sent on the app's notification bus when a notification has been sent or scheduled. */
class NotificationSentEvent
