/*
 * Shows an AlertDialog holding a single EditText and passes the field's current text to an
 * EditListener when either button is pressed. The title, button texts, hint, starting text and
 * line mode come from the arguments that newInstance sets. setText can replace the starting text
 * before or after the dialog is built. Neither button closes the dialog by itself, so the listener
 * decides when to dismiss.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import callbacks.EditListener

/**
 * A dialog with a title and a text field (its hint, and the text it starts with); its two buttons
 * tell the listener, with the text typed.
 */
class EditDialogFragment : DialogFragment() {

    private var listener: EditListener? = null
    /**
     * This field is set only in onCreateDialog, so setText reaches a view only once the dialog has
     * been built.
     */
    private var editText: EditText? = null
    private var text: String? = null

    fun setListener(listener: EditListener) {
        this.listener = listener
    }

    /** The text the field shows (now, or when the dialog is next shown). */
    fun setText(text: String?) {
        this.text = text
        editText?.setText(text)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val field = EditText(requireContext())
        field.hint = args.getString(ARG_HINT)
        // Text from setText wins over the argument. For example, setText("abc") before showing
        // starts the field with abc, whatever newInstance was given.
        field.setText(text ?: args.getString(ARG_TEXT))
        if (!args.getBoolean(ARG_MULTI_LINE)) field.setSingleLine()
        editText = field
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setView(field)
            .setNegativeButton(args.getString(ARG_NEGATIVE), null)
            .setPositiveButton(args.getString(ARG_POSITIVE), null)
            .create()
        // getButton returns the buttons only once the dialog is shown, hence the show listener.
        // These click listeners replace AlertDialog's own handler, which would otherwise dismiss
        // the dialog on every press.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { listener?.onCancelClick(field.text.toString()) }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { listener?.onDoneClick(field.text.toString()) }
        }
        return dialog
    }

    companion object {
        const val TAG = "EditDialogFragment"
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_NEGATIVE = "ARG_NEGATIVE"
        private const val ARG_POSITIVE = "ARG_POSITIVE"
        private const val ARG_HINT = "ARG_HINT"
        private const val ARG_MULTI_LINE = "ARG_MULTI_LINE"
        private const val ARG_TEXT = "ARG_TEXT"

        @JvmStatic
        fun newInstance(title: String, negative: String, positive: String, hint: String, multiLine: Boolean, text: String?): EditDialogFragment =
            EditDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_NEGATIVE, negative)
                    putString(ARG_POSITIVE, positive)
                    putString(ARG_HINT, hint)
                    putBoolean(ARG_MULTI_LINE, multiLine)
                    putString(ARG_TEXT, text)
                }
            }
    }
}
