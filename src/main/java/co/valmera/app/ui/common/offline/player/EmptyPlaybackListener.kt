/*
 * Dialog listener whose positive and negative click callbacks both do nothing and ignore their
 * arguments.
 */
package co.valmera.app.ui.common.offline.player

import dialogs.ConfirmDialog

class EmptyPlaybackListener : ConfirmDialog.ConfirmDialogListener {
    override fun onPositiveClick(state: Int) {
    }

    override fun onNegativeClick(track: Int) {
    }
}
