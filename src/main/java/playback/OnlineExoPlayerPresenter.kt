package playback

import api.ApiService
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import utils.AppLogger
import javax.inject.Inject

/** The online player's presenter: the video's address, the org's player settings, the player's reports. */
class OnlineExoPlayerPresenter<V : OnlineExoPlayerView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** A hosted video's playable address: no signing service here, so the address is played as given. */
    fun fetchVideoUrl(url: String?, contentId: String?) {
        mvpView.onSignedUrlFetched(url)
    }

    /** The player keeps no data of its own to refresh. */
    fun refreshData() {}

    fun isPipEnabled(): Boolean = getDataManager().isPipEnabled()

    /** A playback error goes to the analytics with the device's details (no IP lookup service here). */
    fun reportPlayerError(payload: HashMap<String, Any>) {
        mvpView.onIpAddressFetched(null, payload)
    }

    /** The view and watch-time reports: logged, as the offline player's are (no call in the app sends them). */
    fun sendVideoStats(contentId: String, timeRemaining: Long, count: Int, position: Long, type: Int) {
        AppLogger.log("OnlinePlayer", "stats $contentId $timeRemaining $count $position $type")
    }

    fun sendSubscriberData(data: SubscriberData) {
        AppLogger.log("OnlinePlayer", "subscriber $data")
    }
}
