package dialog

import android.content.Context

/** The confirmation of a new email address: a ConfirmDialog whose message ends with a note. */
class EmailUpdateDialog(
    context: Context,
    type: Int,
    iconRes: Int,
    title: String,
    message: String,
    positiveText: String,
    listener: Listener,
    isCancelable: Boolean,
    negativeText: String,
    isCrossIcon: Boolean,
    note: String
) : ConfirmDialog(context, type, iconRes, title, "$message\n\n$note", positiveText, listener, isCancelable, negativeText, isCrossIcon) {

    interface Listener : dialogs.ConfirmDialog.ConfirmDialogListener
}
