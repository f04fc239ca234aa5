/*
 * Fetches one kind of caretaker list (fees or enquiries) for the caretaker settings screen and
 * hands it to the attached view. The loading indicator is shown before the request and hidden on
 * either outcome, but only while a view is attached. A single flag, shared by both kinds, decides
 * whether a success counts as the first load or as a refresh.
 */
package caretakers

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject
import co.valmera.app.data.model.caretaker.GetCaretakersModel

/** Loads the caretakers of the fees or of the enquiries. */
open class MvpPresenter<V : CaretakerSettingsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Stays false until a request succeeds with a view attached; failures leave it as it was.
     */
    private var loaded = false

    fun fetchFeeCaretakers() = fetchCaretakers("FEES")

    fun fetchEnquiryCaretakers() = fetchCaretakers("ENQUIRIES")

    private fun fetchCaretakers(type: String) {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchCaretakers(getDataManager().getAccessToken(), type)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ model: GetCaretakersModel ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // The view is never handed a null caretaker list; an empty one stands in.
                    if (model.getCaretakers == null) model.getCaretakers = GetCaretakersModel.Caretakers()
                    // Example: the first success, whether fees or enquiries, goes to
                    // onCaretakersLoaded, and every later one goes to onCaretakersRefreshed.
                    if (loaded) mvpView.onCaretakersRefreshed(model) else mvpView.onCaretakersLoaded(model)
                    loaded = true
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Any other error only hides the loading indicator.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}
