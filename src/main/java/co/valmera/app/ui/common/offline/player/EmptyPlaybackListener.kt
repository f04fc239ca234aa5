package co.valmera.app.ui.common.offline.player

import dialogs.ConfirmDialog

/**
 * Listener that ignores state and track changes.
 */
class EmptyPlaybackListener : ConfirmDialog.ConfirmDialogListener {
    override fun onStateChanged(state: Int) {
    }

    override fun onTrackChanged(track: Int) {
    }
}
