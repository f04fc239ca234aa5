package co.valmera.app.ui.common.offline.player

import dialogs.ConfirmDialog

/** The speed warning has only an okay: nothing follows it. */
class SpeedWarningDialogListener : ConfirmDialog.ConfirmDialogListener {
    override fun onPositiveClick(dialogType: Int) {
    }

    override fun onNegativeClick(dialogType: Int) {
    }
}
