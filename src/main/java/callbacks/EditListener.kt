package callbacks

/** The two answers of an EditDialogFragment, with the text as typed. */
interface EditListener {
    fun onCancelClick(editText: String)
    fun onDoneClick(editText: String)
}
