package ui

/** The live session has ended (posted on the app's bus); whether it had polls. */
class SessionEvent(val isPollEnabled: Boolean)
