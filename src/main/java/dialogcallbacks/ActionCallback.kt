package dialogcallbacks

/** The two answers of a confirmation dialog. */
interface ActionCallback {
    fun onPositiveClick()
    fun onNegativeClick()
}
