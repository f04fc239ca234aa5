package co.valmera.app.ui.common.offline.player

import androidx.media3.exoplayer.drm.DrmSessionManager

/**
 * Offline licences of protected (DRM) videos. They come from the video's licence server, which
 * cannot be reached here: no licence is ever valid and no DRM session is built, so a protected
 * item is refused (the player shows its expired dialog).
 */
object OfflineDrmHelper {
    @JvmStatic
    fun isKeyValid(licenseUrl: String?, assetId: String): Boolean = false

    @JvmStatic
    fun isLicenseValid(licenseUrl: String?, assetId: String): Boolean = false

    @JvmStatic
    fun buildDrmSessionManager(contentId: String, manifestUrl: String?, licenseUrl: String?, assetId: String): DrmSessionManager? = null
}
