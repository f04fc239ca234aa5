package listeners

/** The two answers of a confirmation dialog, as its listener hears them. */
interface ActionCallback {
    fun onConfirm()
    fun onCancel()
}
