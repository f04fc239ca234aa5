package co.valmera.app.ui.common.offline.player

import callbacks.ActionCallback
import dialogs.ConfirmationDialog

class OnlineDismissListener(
    private val dialog: ConfirmationDialog,
    private val activity: OnlineExoPlayerActivity
) : ActionCallback {

    /**
     * Confirming dismisses the dialog and closes the player.
     */
    override fun onConfirmClicked() {
        dialog.dismiss()
        activity.close()
    }

    /**
     * Intentionally empty; the dialog stays.
     */
    override fun onDismissClicked() {
    }

}
