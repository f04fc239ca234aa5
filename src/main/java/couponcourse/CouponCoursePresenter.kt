/*
 * Drives the coupon's course-picking screen: offset-based paging of course choices, the course
 * filter list, and the two ways of storing picks. fetchCourses keeps offset, loading and morePages
 * between calls, so the screen can check isLoading and hasMorePages before asking for the next
 * page; a refresh starts again at offset 0. Saving goes through the shared ApiService.saveCoupon
 * extension, while submitCourses sends a log of pick events for a coupon already saved. Every
 * request runs on the io scheduler, answers on the ui scheduler, and reaches the view only while
 * one is attached.
 */
package couponcourse

import api.ApiService
import co.valmera.app.data.model.base.TutorBaseModel
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import genericfilters.GenericFiltersModel
import io.reactivex.disposables.CompositeDisposable
import couponselection.saveCoupon
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The coupon's course screen: the courses to pick from, their filters, and the saved coupon. */
interface CouponCourseView : BaseMvpView {
    fun onCoursesFetched(isRefresh: Boolean, response: CourseListModel)
    fun onFiltersLoaded(filterRes: GenericFiltersModel)
    fun onCouponSaved(coupon: CouponBaseModel?)
    fun onCouponUpdated(coupon: CouponBaseModel?)
}

/**
 * Pages through the org's courses (by search, filters and price range), saves the coupon with its
 * course picks, or replaces the courses of a saved coupon.
 */
open class CouponCoursePresenter<V : CouponCourseView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Counts the courses received since the last refresh and is sent as the offset of the next
     * page.
     */
    private var offset = 0
    /**
     * True from the start of a fetchCourses call until its success or error, so a second request
     * can be held back while a page is in flight.
     */
    private var loading = false
    /**
     * Turns false once a page comes back shorter than PAGE_SIZE, and only a refresh sets it back
     * to true.
     */
    private var morePages = true
    private val gson = Gson()

    fun attachView(view: V) = onAttach(view)

    fun isLoading() = loading

    fun hasMorePages() = morePages

    /**
     * A tutor id of 0 or below counts as no user.
     */
    fun isUserAvailable() = getDataManager().getTutorId() > 0

    /** The signed-in tutor. */
    fun getLoggedInUser() = TutorBaseModel().apply { tutorId = getDataManager().getTutorId() }

    /** A refresh starts from the first page; tabCategory is not used by this screen's list. */
    fun fetchCourses(
        isRefresh: Boolean,
        search: String?,
        filterParams: HashMap<String, String>,
        priceRangeFilters: HashMap<String, String>,
        tabCategory: String?
    ) {
        if (isRefresh) {
            offset = 0
            morePages = true
        }
        loading = true
        // Filter and price-range entries are merged into one map, and where both hold the same key
        // the price-range value wins because it is put last. For example, one filter key and two
        // price keys give a single JSON object with three keys.
        val filters = HashMap<String, String>().apply {
            putAll(filterParams)
            putAll(priceRangeFilters)
        }
        compositeDisposable.add(getDataManager().couponCourseChoices(getDataManager().getAccessToken(), offset, search, gson.toJson(filters))
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                loading = false
                // A null list counts as 0 courses, which ends paging.
                val size = response.courseList?.courses?.size ?: 0
                offset += size
                // A page counts as full only at exactly PAGE_SIZE courses. At offset 40, a page of
                // 20 moves offset to 60 and keeps morePages true; a page of 13 moves it to 53 and
                // sets morePages false.
                morePages = size == PAGE_SIZE
                // isRefresh is passed through unchanged, so the view knows which kind of call this
                // answer belongs to.
                if (hasView()) mvpView.onCoursesFetched(isRefresh, response)
            }, { throwable ->
                loading = false
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    fun fetchFilters(tabCategoryId: Int) {
        // Asks for the filters of the "COURSES" kind. The student picker asks for "STUDENTS"
        // through the same call.
        compositeDisposable.add(getDataManager().couponFilters(getDataManager().getAccessToken(), "COURSES")
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onFiltersLoaded(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /** Creates the coupon, or updates it when editing. */
    fun saveCoupon(model: CouponCreateModel?, isEdit: Boolean) {
        // The shared extension chooses create or update from isEdit, and both answers go to
        // onCouponSaved.
        compositeDisposable.add(getDataManager().saveCoupon(gson, model, isEdit)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onCouponSaved(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /** Replaces a saved coupon's courses with the picks in the screen's log of events. */
    fun submitCourses(events: JsonArray, code: String) {
        // The events array is sent as it is under appliedFiltersCourses. The coupon is named by
        // code in the call, not in the body.
        val body = JsonObject().apply { add("appliedFiltersCourses", events) }
        compositeDisposable.add(getDataManager().updateCouponCourses(getDataManager().getAccessToken(), code, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onCouponUpdated(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    companion object {
        /**
         * A page shorter than this is taken as the last one. The request itself sends no page
         * size.
         */
        const val PAGE_SIZE = 20
    }
}
