package playback

import co.valmera.app.data.model.jwplayer.DrmUrls
import com.google.gson.JsonObject
import mvp.BaseMvpView

/** The online player (OnlineExoPlayerActivity), as its presenter calls it back. */
interface OnlineExoPlayerView : BaseMvpView {
    fun onSignedUrlFetched(url: String?)
    fun onIpAddressFetched(error: JsonObject?, propertiesMap: HashMap<String, Any>)
    fun onDrmUrlsFetch(drmUrlModel: DrmUrls?)
    fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {}
}
