/*
 * Builds a two-button AlertDialog from strings kept in the fragment's arguments and sends each
 * press to up to two receivers: an ActionCallback and a listeners.ActionCallback. newInstance puts
 * the texts in; the receivers are set afterwards through setCallback/setListener and live only in
 * fields, not in the arguments.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dialogcallbacks.ActionCallback

/** A yes/no question as a dialog fragment; the answer goes to the callback. */
class ConfirmationDialog : DialogFragment() {

    private var callback: ActionCallback? = null

    companion object {
        const val TAG = "ConfirmationDialog"

        @JvmStatic
        fun newInstance(negativeText: String, positiveText: String, message: String, title: String?): ConfirmationDialog {
            val dialog = ConfirmationDialog()
            dialog.arguments = Bundle().apply {
                putString("NEGATIVE", negativeText)
                putString("POSITIVE", positiveText)
                putString("MESSAGE", message)
                putString("TITLE", title)
            }
            return dialog
        }
    }

    fun setCallback(callback: ActionCallback) {
        this.callback = callback
    }

    private var listener: listeners.ActionCallback? = null

    fun setListener(listener: listeners.ActionCallback) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString("TITLE"))
            .setMessage(args.getString("MESSAGE"))
            .setPositiveButton(args.getString("POSITIVE")) { _, _ -> callback?.onPositiveClick(); listener?.onConfirm() }
            .setNegativeButton(args.getString("NEGATIVE")) { _, _ -> callback?.onNegativeClick(); listener?.onCancel() }
            .create()
    }
}
