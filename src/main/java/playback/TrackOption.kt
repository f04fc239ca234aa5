package playback

import androidx.media3.common.TrackSelectionOverride

/** A quality of the online player's quality menu: its label, its renderer and the override that picks it. */
data class TrackOption(
    val name: String,
    val rendererIndex: Int,
    val override: TrackSelectionOverride,
    val rendererType: Int
)
