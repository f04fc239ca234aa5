package events

/** A one-time result posted to a screen: whether it succeeded, and its data. */
class Event<out T>(val isSuccess: Boolean, val data: T?) {

    /** A successful result with its data. */
    constructor(data: T?) : this(true, data)

    private var handled = false

    /** True the first time only, so a screen that observes again does not act on it twice. */
    fun isNotHandled(): Boolean {
        if (handled) return false
        handled = true
        return true
    }

    /** The data, whether or not the result was handled already. */
    fun peekContent(): T? = data
}
