/*
 * Sends a coupon's requests to the backend for a details screen and hands each answer to the view.
 * Every method reads the access token from the data manager, runs the call on the io scheduler,
 * delivers on the ui scheduler and adds the subscription to the shared compositeDisposable.
 * Answers that arrive once the view is gone are dropped by the hasView check. Status and delete
 * answers share onCouponStatusUpdated and are told apart by its flags, while the three limit
 * changes share onCouponUsageUpdated and are told apart by requestType.
 */
package mvp

import api.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponDetailResponse
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** A coupon's details screen: the details, and the answers to status, delete and limit changes. */
interface CouponDetailsView : BaseMvpView {
    fun onCouponDetailsFetched(response: CouponDetailResponse?)
    fun onCouponStatusUpdated(statusResponse: CouponStatusResponse?, isSuccess: Boolean?, isActivated: Boolean)
    fun onCouponUsageUpdated(statusResponse: CouponStatusResponse?, requestType: Int)
}

/** Loads a coupon's details; activates, deactivates or deletes it; changes its limits. */
open class CouponDetailsPresenter<V : CouponDetailsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Must run before the fetch and update methods, or their answers reach no screen.
     */
    fun attachView(view: V) = onAttach(view)

    fun fetchCouponDetails(code: String?) {
        // Only a RetrofitException keeps its details; any other error type reaches handleError as
        // null.
        compositeDisposable.add(getDataManager().couponDetails(getDataManager().getAccessToken(), code)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onCouponDetailsFetched(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    fun updateStatus(code: String?, isActive: Boolean) {
        // The body is {"isActive": true} or {"isActive": false}, and the requested state is passed
        // back to the view as isActivated alongside the response.
        val body = JsonObject().apply { addProperty("isActive", isActive) }
        compositeDisposable.add(getDataManager().couponStatus(getDataManager().getAccessToken(), code, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onCouponStatusUpdated(response, false, isActive)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    fun deleteCoupon(code: String?) {
        // Answers with onCouponStatusUpdated(response, true, false), whereas updateStatus always
        // passes false as the second argument.
        compositeDisposable.add(getDataManager().deleteCoupon(getDataManager().getAccessToken(), code)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onCouponStatusUpdated(response, true, false)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /**
     * The value goes out as a JSON number under minimumCartValueAllowed and is reported back with
     * requestType 0.
     */
    fun updateMinOrderValue(code: String?, value: Float) =
        updateLimit(code, JsonObject().apply { addProperty("minimumCartValueAllowed", value) }, 0)

    /** -1: unlimited. */
    fun updateUsageLimit(code: String?, limit: Int) =
        updateLimit(code, JsonObject().apply { addProperty("totalLimit", limit) }, 1)

    /** -1: unlimited. */
    fun updateUsagePerStudent(code: String?, limit: Int) =
        updateLimit(code, JsonObject().apply { addProperty("userLimit", limit) }, 2)

    /** requestType: 0 minimum order value, 1 usage limit, 2 usage per student. */
    private fun updateLimit(code: String?, body: JsonObject, requestType: Int) {
        // Example: updateUsageLimit(code, -1) sends {"totalLimit": -1} to couponLimits and, on
        // success, calls onCouponUsageUpdated(response, 1). No loading indicator is shown or
        // hidden here.
        compositeDisposable.add(getDataManager().couponLimits(getDataManager().getAccessToken(), code, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onCouponUsageUpdated(response, requestType)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }
}
