/*
 * Pages through the live courses for the picker: fetchCourses asks the backend for one page with
 * the query and the picked ids, then posts that page paired with the refresh flag so the screen
 * can replace or append.
 */
package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import api.ApiService
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.ui.base.Resource
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The go-live course picker (CourseListLiveActivity): the org's courses page by page, the ones
 * already picked first, filtered by the search query. Posts (refresh, page).
 */
class CourseListViewModel @Inject constructor(
    private val dataManager: ApiService,
    private val schedulerProvider: SchedulerProvider,
    private val compositeDisposable: CompositeDisposable
) : ViewModel() {

    private val courseList = MutableLiveData<Resource<Pair<Boolean, CourseListModel>>>()
    private var query: String? = null
    /**
     * Index of the next page to request, counted from 0: a refresh resets it and each success adds
     * 1, so a failed page is retried with the same index.
     */
    private var page = 0
    /**
     * A success leaves it true until setLoading(false) is called; only an error clears it here.
     */
    private var loading = false
    private var morePages = true

    fun courseListLiveData(): LiveData<Resource<Pair<Boolean, CourseListModel>>> = courseList

    fun setQuery(query: String?) {
        this.query = query
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isLoading(): Boolean = loading

    fun hasMorePages(): Boolean = morePages

    fun fetchCourses(refresh: Boolean, selectedCourseIds: ArrayList<Int>, pageSize: Int) {
        if (refresh) page = 0
        loading = true
        courseList.value = Resource.loading()
        // Picked ids such as [4, 9] are sent as "4,9".
        compositeDisposable.add(dataManager.fetchLiveCourses(dataManager.getAccessToken(), query, page, pageSize,
            selectedCourseIds.joinToString(","))
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val model = response.courseListModel ?: CourseListModel()
                val size = model.liveCourseListModel?.size ?: 0
                // With pageSize 20, a page of 20 courses keeps paging on and a page of 7 stops it;
                // when the last page is exactly full, one more request comes back empty.
                morePages = size >= pageSize
                page++
                courseList.value = Resource.success(Pair(refresh, model))
            }) {
                loading = false
                courseList.value = Resource.error(it)
            })
    }

    override fun onCleared() {
        compositeDisposable.clear()
    }
}
