/*
 * Holds a DRM session manager, which may be null, and a track selection factory, and hands both to
 * the activity's DRM player setup when run.
 */
package co.valmera.app.ui.common.offline.player

import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.trackselection.ExoTrackSelection

class InitDrmCoroutine(
    private val activity: ExoPlayerActivity,
    private val drmSessionManager: DrmSessionManager?,
    private val trackSelectionFactory: ExoTrackSelection.Factory,
) {
    suspend fun run() {
        activity.setupDrmPlayer(drmSessionManager, trackSelectionFactory)
    }
}
