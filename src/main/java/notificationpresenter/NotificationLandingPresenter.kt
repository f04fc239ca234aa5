package notificationpresenter

import api.ApiService
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Where a tapped push notification lands: the signed-in user, and whether login is needed first. */
open class NotificationLandingPresenter<V : Any> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<BaseMvpView>(dataManager, schedulerProvider, compositeDisposable) {

    fun shouldShowLogin(): Boolean = !isLoggedIn()

    fun getUser(): UserBaseModel = getUserBaseModel()

    /** The push that was opened (its payload as it came). */
    fun onNotificationOpened(payload: String) {
        android.util.Log.d("NotificationLanding", "opened: $payload")
    }
}
