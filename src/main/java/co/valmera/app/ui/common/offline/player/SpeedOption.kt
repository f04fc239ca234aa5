package co.valmera.app.ui.common.offline.player

/** A playback speed of the player's speed menu: its multiplier and its label. */
data class SpeedOption(val multiplier: Float?, val label: String?)
