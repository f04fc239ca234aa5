/*
 * Requests the fee structures with the stored access token on the io scheduler. It delivers them,
 * or a handled error, on the ui scheduler to the attached view.
 */
package co.valmera.app.ui.tutor.feemanagement.settings.structures

import api.ApiService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Loads the fee structures. */
open class StructuresPresenter<V : StructuresView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchStructures() {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().fetchFeeStructures(getDataManager().getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    // Runs only while a view is attached, so nothing reaches a detached screen.
                    mvpView.hideLoading()
                    mvpView.onStructuresLoaded(response.structures)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Errors other than RetrofitException only end the loading state.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                }
            }))
    }
}
