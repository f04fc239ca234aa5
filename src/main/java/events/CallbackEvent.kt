package events

/** A bus event that tells a waiting screen that a flow it started has finished; the tag names the flow. */
class CallbackEvent(val tag: String)
