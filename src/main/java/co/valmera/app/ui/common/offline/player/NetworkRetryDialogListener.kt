/*
 * Retry callback for a dialog: confirm retries the DRM details fetch only when online, otherwise
 * it keeps the dialog open and shows a no-connectivity toast; cancel dismisses and closes the
 * player.
 */
package co.valmera.app.ui.common.offline.player

import listeners.ActionCallback
import co.valmera.app.R
import dialogs.ConfirmationDialog

class NetworkRetryDialogListener(
    private val dialog: ConfirmationDialog,
    private val activity: ExoPlayerActivity
) : ActionCallback {

    override fun onConfirm() {
        activity.run {
            // Offline, the dialog stays up so the user can retry again.
            if (isOnline()) {
                dialog.dismiss()
                viewModel.fetchDrmDetails(
                    content?.contentId,
                    content?.courseId
                )
            } else {
                showToast(getString(R.string.no_network_connectivity))
            }
        }
    }

    override fun onCancel() {
        dialog.dismiss()
        activity.closePlayer()
    }

}
