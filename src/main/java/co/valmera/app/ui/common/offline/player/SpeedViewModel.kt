package co.valmera.app.ui.common.offline.player

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.model.jwplayer.DrmUrls
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceState
import javax.inject.Inject

/** A protected video's fresh licence addresses (its DRM signature). */
class DrmSignature(val drmUrls: DrmUrls?)

/**
 * The offline player's DRM signature: a protected video's licence comes from its licence server,
 * which refuses here (the signature ends in an error, and the player shows its expired dialog).
 */
class SpeedViewModel @Inject constructor() : ViewModel() {

    private val signatureLiveData = MutableLiveData<Resource<DrmSignature>>()

    fun getSignatureLiveData(): LiveData<Resource<DrmSignature>> = signatureLiveData

    fun fetchDrmSignature(contentId: String?) {
        signatureLiveData.value = Resource(ResourceState.ERROR, null, IllegalStateException("No licence server"))
    }

    fun fetchDrmDetails(contentId: Int?, courseId: String?) {
        fetchDrmSignature(contentId?.toString())
    }
}
