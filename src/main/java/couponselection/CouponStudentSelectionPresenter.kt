/*
 * Drives the coupon's student-picking screen and holds the saveCoupon extension that both the
 * student and course pickers use. fetchStudents pages through student choices by offset, keeping
 * offset, loading and moreItems between calls, so the screen can check isLoading and hasMoreItems
 * before asking for more. isReset starts over at 0. A new or edited coupon goes through
 * saveCoupon, while updateCouponStudents sends pick events for a coupon already saved. Requests
 * run on the io scheduler, answer on the ui scheduler, and reach the view only while it is
 * attached.
 */
package couponselection

import api.ApiService
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import genericfilters.GenericFiltersModel
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The coupon's student screen: the students to pick from, their filters, the saved coupon. */
interface CouponStudentSelectionView : BaseMvpView {
    fun onStudentsFetched(isReset: Boolean, couponSelectionModel: CouponSelectionModel)
    fun onFiltersFetched(genericFiltersModel: GenericFiltersModel)
    fun onCouponCreated(couponBaseModel: CouponBaseModel?)
    fun onStudentsUpdated(couponBaseModel: CouponBaseModel?)
}

/**
 * Pages through the org's students (by search and filters), saves the coupon with its student
 * picks, or replaces the students of a saved coupon.
 */
open class CouponStudentSelectionPresenter<V : CouponStudentSelectionView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Counts the students received since the last reset and is sent as the next request's offset.
     */
    private var offset = 0
    private var loading = false
    private var moreItems = true
    private val gson = Gson()

    fun attachView(view: V) = onAttach(view)

    fun isLoading() = loading

    fun hasMoreItems() = moreItems

    fun fetchStudents(isReset: Boolean, search: String?, filterParams: HashMap<String, String>) {
        if (isReset) {
            offset = 0
            moreItems = true
        }
        loading = true
        // filterParams goes out as one JSON string: a map with two keys becomes one object with
        // two string fields, and an empty map becomes {}.
        compositeDisposable.add(getDataManager().couponStudentChoices(getDataManager().getAccessToken(), offset, search, gson.toJson(filterParams))
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                loading = false
                val size = response.data?.students?.size ?: 0
                offset += size
                // Exactly PAGE_SIZE students means another page may exist: 20 keeps paging, and 0
                // to 19 stops it. A missing list counts as 0.
                moreItems = size == PAGE_SIZE
                if (hasView()) mvpView.onStudentsFetched(isReset, response)
            }, { throwable ->
                loading = false
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    fun fetchFilters() {
        // Uses the same filter call as the course picker, for the "STUDENTS" kind.
        compositeDisposable.add(getDataManager().couponFilters(getDataManager().getAccessToken(), "STUDENTS")
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onFiltersFetched(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /** Creates the coupon, or updates it when editing. */
    fun submitCoupon(model: CouponCreateModel?, isEdit: Boolean) {
        compositeDisposable.add(getDataManager().saveCoupon(gson, model, isEdit)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onCouponCreated(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /** Replaces a saved coupon's students with the picks in the screen's log of events. */
    fun updateCouponStudents(events: JsonArray, code: String) {
        // Pick events are sent as they are under appliedFiltersUsers, and the coupon is named by
        // code in the call.
        val body = JsonObject().apply { add("appliedFiltersUsers", events) }
        compositeDisposable.add(getDataManager().updateCouponStudents(getDataManager().getAccessToken(), code, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onStudentsUpdated(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}

/** Creates the coupon, or updates it when editing (both coupon pickers save through this). */
fun ApiService.saveCoupon(gson: Gson, model: CouponCreateModel?, isEdit: Boolean): Observable<CouponBaseModel> {
    // A null model is sent as a fresh CouponCreateModel's fields, so the request still carries an
    // object body.
    val body = gson.toJsonTree(model ?: CouponCreateModel()).asJsonObject
    val token = getAccessToken()
    // Editing names the coupon by the model's code; creating sends only the body.
    return if (isEdit) updateCoupon(token, model?.code, body) else createCoupon(token, body)
}
