/*
 * Loads the chat categories once per fetchCategories call and exposes the result and a loading
 * flag as LiveData for CategoriesBottomSheet to observe. The request runs on the io scheduler, and
 * both outcomes are written on the ui scheduler.
 */
package categories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Loads the chat categories for CategoriesBottomSheet; null is posted when the load fails. */
class CategoriesViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider
) : ViewModel() {

    /**
     * Owned by this model and disposed in onCleared, so a pending request ends with it.
     */
    private val disposables = CompositeDisposable()
    private val categories = MutableLiveData<CategoryResponseModel.CategoryResponse?>()
    /**
     * Starts false, so an observer sees no progress until a fetch begins.
     */
    private val loading = MutableLiveData(false)

    fun getCategories(): LiveData<CategoryResponseModel.CategoryResponse?> = categories

    fun isLoading(): LiveData<Boolean> = loading

    fun fetchCategories() {
        loading.value = true
        disposables.add(dataManager.fetchCategories(dataManager.getAccessToken(), null)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                loading.value = false
                categories.value = response.data
            }, {
                loading.value = false
                // On failure, observers get null; CategoriesBottomSheet skips null and keeps
                // whatever it already shows.
                categories.value = null
            }))
    }

    override fun onCleared() {
        // Dispose rather than clear, because a cleared model is never reused.
        disposables.dispose()
    }
}
