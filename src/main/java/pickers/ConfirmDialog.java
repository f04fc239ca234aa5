package pickers;

import android.content.Context;

/**
 * Asks the user to confirm an action: an icon, a title, a message, a positive button and, when
 * asked for, a negative one. Either button closes the dialog and tells the listener with the
 * dialog's id. This is dialogs.ConfirmDialog with this package's argument order.
 */
public class ConfirmDialog extends dialogs.ConfirmDialog {

    public ConfirmDialog(Context context, int dialogId, int iconRes, String title, String message,
                         String positiveText, ConfirmDialogListener listener, boolean showNegative,
                         String negativeText, boolean cancelable) {
        super(context, dialogId, iconRes, title, message, positiveText, listener, cancelable,
                showNegative ? negativeText : "", false);
    }

    /** The same, cancelable. */
    public ConfirmDialog(Context context, int dialogId, int iconRes, String title, String message,
                         String positiveText, ConfirmDialogListener listener, boolean showNegative,
                         String negativeText) {
        this(context, dialogId, iconRes, title, message, positiveText, listener, showNegative, negativeText, true);
    }

    public interface ConfirmDialogListener extends dialogs.ConfirmDialog.ConfirmDialogListener {
    }
}
