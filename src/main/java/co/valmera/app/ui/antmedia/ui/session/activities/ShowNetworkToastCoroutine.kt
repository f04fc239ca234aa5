/*
 * Shows the network error banner with the given message and a failure image loaded through Glide,
 * and skips the banner when getApiService returns null.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import com.bumptech.glide.Glide
import viewextensions.hide
import viewextensions.show

internal class ShowNetworkToastCoroutine(
    private val activity: LiveSessionActivity,
    private val message: String
) {
    operator fun invoke() {
        LiveSessionActivity.getApiService(activity)?.apply {
            networkLayout?.root?.show()
            networkLayout?.tvNetworkMessage?.text = message
            networkLayout?.ivNetworkError?.let {
                Glide.with(activity)
                    .load(R.drawable.ic_network_failed_loading)
                    .into(it)
            }
        }
        // While the session is live, the go-live tag takes the place of the live tag and is drawn
        // at half opacity.
        if (LiveSessionActivity.getViewModel(activity).isSessionLive()) {
            LiveSessionActivity.getApiService(activity)?.controls?.apply {
                tvGoLiveTag.alpha = 0.5f
                tvGoLiveTag.show()
                tvLiveTag.hide()
            }
        }
    }
}
