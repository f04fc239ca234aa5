package playback

import co.valmera.app.data.model.jwplayer.DrmUrls
import com.google.gson.JsonObject
import mvp.BasePresenter2

/** The online player (OnlineExoPlayerActivity), as its presenter calls it back. */
interface OnlineExoPlayerView : BasePresenter2 {
    fun onSignedUrlFetched(url: String?)
    fun onIpAddressFetched(error: JsonObject?, propertiesMap: HashMap<String, Any>)
    fun onDrmUrlsFetch(drmUrlModel: DrmUrls?)
    fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {}
}
