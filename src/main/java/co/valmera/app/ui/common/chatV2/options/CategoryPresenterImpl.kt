/*
 * Drives the two backend calls behind the chat category choice, both on behalf of the attached
 * CategoryView: one asks for the category list and hands its data to onCategoriesLoaded, the other
 * posts the chosen ids and ends in a success dialog. Each call shows the view's progress first,
 * runs the request on the io scheduler and delivers on the ui scheduler. Results are dropped
 * unless a view is still attached, and each subscription goes into the CompositeDisposable that
 * BasePresenter holds.
 */
package co.valmera.app.ui.common.chatV2.options

import api.ApiService
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import views.CategoryView
import javax.inject.Inject

/** Loads the chat categories and saves the user's choice through the backend. */
class CategoryPresenterImpl<V : CategoryView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), CategoryPresenter<V> {

    /** A non-empty selection is sent along, and comes back as the response's selected categories. */
    override fun fetchCategories(selectedItems: HashSet<Category>) {
        mvpView.showProgress2()
        // The ids are joined with commas, so ids 3 and 7 give "3,7" in the set's iteration order;
        // an empty set sends null rather than an empty string.
        val selectedIds = if (selectedItems.isEmpty()) null else selectedItems.joinToString(",") { it.id.toString() }
        compositeDisposable.add(getDataManager().fetchCategories(getDataManager().getAccessToken(), selectedIds)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    // Progress is hidden before the data is passed on, and the error branch hides
                    // it too, so the spinner closes whether the call succeeds or fails.
                    mvpView.hideProgress()
                    mvpView.onCategoriesLoaded(response.data)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideProgress()
                    // A failure that is not a RetrofitException reaches handleError as null.
                    handleError(throwable as? RetrofitException, null, null)
                }
            }))
    }

    override fun saveCategories(selectedItems: HashSet<Category>) {
        // The body's categoryIds is a JSON array of the numeric ids, so ids 3 and 7 give
        // {"categoryIds":[3,7]}; an empty selection sends an empty array.
        val ids = JsonArray()
        selectedItems.forEach { ids.add(it.id) }
        val body = JsonObject()
        body.add("categoryIds", ids)
        mvpView.showProgress2()
        compositeDisposable.add(getDataManager().saveCategories(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideProgress()
                    // Message and deeplink are each null when the response carries no data.
                    mvpView.showSuccessDialog(response.data?.message, response.data?.deeplink)
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideProgress()
                    handleError(throwable as? RetrofitException, null, null)
                }
            }))
    }
}
