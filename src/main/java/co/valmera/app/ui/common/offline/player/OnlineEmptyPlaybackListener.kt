/*
 * Dialog listener for the online player whose positive and negative clicks both do nothing.
 */
package co.valmera.app.ui.common.offline.player

import dialogs.ConfirmDialog

class OnlineEmptyPlaybackListener : ConfirmDialog.ConfirmDialogListener {
    override fun onPositiveClick(state: Int) {
    }

    override fun onNegativeClick(track: Int) {
    }
}
