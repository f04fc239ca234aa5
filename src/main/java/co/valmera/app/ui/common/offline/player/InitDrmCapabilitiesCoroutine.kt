/*
 * Chooses the DRM start-up path: DRM-capable content fetches DRM details when online or shows the
 * expired dialog when offline, otherwise player DRM is initialised directly.
 */
package co.valmera.app.ui.common.offline.player

class InitDrmCapabilitiesCoroutine(
    private val drmCapable: Boolean,
    private val activity: ExoPlayerActivity,
) {
    suspend fun run() {
        if (drmCapable) {
            if (activity.isOnline()) {
                // Ids go through as null when no content is set.
                activity.viewModel.fetchDrmDetails(
                    activity.content?.contentId,
                    activity.content?.courseId
                )
            } else {
                activity.showExpiredDialog()
            }
        } else {
            activity.initPlayerDrm()
        }
    }
}
