package co.valmera.app.ui.common.offline.manager

import androidx.media3.common.Player

/** Whether the player has tracks that can be chosen (video, audio or text), as the track dialog offers them. */
fun Player?.canSelectTracks(): Boolean = this != null && TrackSelectionDialog.hasSupportedTracks(this)
