package dialogs

import android.content.Context

/** An icon, a title, a message and one button: the confirm dialog with no negative answer. */
class InfoDialog(
    context: Context,
    type: Int,
    iconRes: Int,
    title: String,
    message: String,
    buttonText: String,
    listener: ConfirmDialog.ConfirmDialogListener,
    cancelable: Boolean,
    negativeText: String
) : ConfirmDialog(context, type, iconRes, title, message, buttonText, listener, cancelable, negativeText, false)
