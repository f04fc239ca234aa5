package dialogs

import androidx.appcompat.app.AlertDialog

object DialogHelper {
    /** Shows the dialog with the message. */
    fun showMessage(dialog: AlertDialog, message: String) {
        dialog.setMessage(message)
        dialog.show()
    }
}
