/*
 * Lets Kotlin callers build dialogs.ConfirmDialog with named, defaulted options, and lets
 * listeners implement onPositiveClicked/onNegativeClicked instead of the base names.
 */
package dialog

import android.content.Context

/** dialogs.ConfirmDialog with its options as named arguments. */
open class ConfirmDialog(
    context: Context,
    type: Int,
    iconRes: Int,
    title: String,
    message: String,
    positiveText: String,
    listener: dialogs.ConfirmDialog.ConfirmDialogListener,
    isCancelable: Boolean = true,
    negativeText: String = "",
    isCrossIcon: Boolean = false
) : dialogs.ConfirmDialog(context, type, iconRes, title, message, positiveText, listener, isCancelable, negativeText, isCrossIcon) {

    /** The base listener under the names onPositiveClicked/onNegativeClicked. */
    interface ConfirmDialogListener : dialogs.ConfirmDialog.ConfirmDialogListener {
        fun onPositiveClicked(dialogID: Int) {}

        fun onNegativeClicked(dialogID: Int) {}

        /**
         * The base listener's onPositiveClick default calls onPositive, which lands here, so a
         * button press reaches the ...Clicked method with the dialog's type.
         */
        override fun onPositive(dialogType: Int) = onPositiveClicked(dialogType)

        override fun onNegative(dialogType: Int) = onNegativeClicked(dialogType)
    }
}
