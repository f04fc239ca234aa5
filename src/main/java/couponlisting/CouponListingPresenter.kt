/*
 * Runs the tutor's coupon list: pages of coupons filtered by a search, switching a coupon on or
 * off, and deleting one. offset, loading and nextPage carry the paging state between fetchCoupons
 * calls, so a new search must start with a refresh or it continues from the old offset. Status
 * changes and deletes both answer through onCouponStatusChanged, told apart by its isDelete flag.
 * Requests run on the io scheduler, answer on the ui scheduler, and skip the view once it is
 * detached.
 */
package couponlisting

import api.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The coupon list's view: the pages it is given and the answers to status changes and deletes. */
interface CouponListingView : BaseMvpView {
    fun onCouponsLoaded(isRefresh: Boolean, list: CouponListingBaseModel?, query: String?)
    fun showProgress2()
    fun hideProgress()
    fun isProgressShowing(): Boolean
    fun onCouponStatusChanged(couponStatusResponse: CouponStatusResponse?, isDelete: Boolean?, isActive: Boolean)
}

/** Pages through the tutor's coupons (20 a page, filtered by a search), changes and deletes them. */
open class CouponListingPresenter<V : CouponListingView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Counts the coupons received since the last refresh; the next page starts here.
     */
    private var offset = 0
    private var loading = false
    private var nextPage = true

    fun attachView(view: V) = onAttach(view)

    fun isLoading() = loading

    fun hasNextPage() = nextPage

    /** A refresh loads the first page again; otherwise the next page is appended. */
    fun fetchCoupons(isRefresh: Boolean, query: String?) {
        if (isRefresh) {
            offset = 0
            nextPage = true
        }
        loading = true
        // Unlike the course and student pickers, this call also sends PAGE_SIZE as the page
        // length.
        compositeDisposable.add(getDataManager().coupons(getDataManager().getAccessToken(), offset, PAGE_SIZE, query)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                loading = false
                val size = response.data?.coupons?.size ?: 0
                offset += size
                // A full page of 20 means more may follow. At offset 40, a page of 7 leaves offset
                // at 47 and ends paging.
                nextPage = size == PAGE_SIZE
                // query goes back with the page, so the answer carries the search it was made for.
                if (hasView()) mvpView.onCouponsLoaded(isRefresh, response, query)
            }, { throwable ->
                loading = false
                if (hasView()) {
                    // Only the error path hides the progress here; on success the view is left to
                    // do it.
                    mvpView.hideProgress()
                    handleError(throwable as? RetrofitException, null, null)
                }
            }))
    }

    fun changeCouponStatus(code: String?, isActive: Boolean) {
        // The body is {"isActive": true} or {"isActive": false}, and isActive is echoed back to
        // the view with isDelete false.
        val body = JsonObject().apply { addProperty("isActive", isActive) }
        compositeDisposable.add(getDataManager().couponStatus(getDataManager().getAccessToken(), code, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onCouponStatusChanged(response, false, isActive)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    fun deleteCoupon(code: String?) {
        // A delete answers with isDelete true and isActive false.
        compositeDisposable.add(getDataManager().deleteCoupon(getDataManager().getAccessToken(), code)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onCouponStatusChanged(response, true, false)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
