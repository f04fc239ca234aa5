package aj

/** A one-time result posted to a screen: whether it succeeded, and its data. */
class Event<out T>(val isSuccess: Boolean, val data: T?)
