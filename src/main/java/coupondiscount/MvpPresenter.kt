package coupondiscount

import api.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import java.util.Calendar
import javax.inject.Inject

/** The coupon's discount-type screen: the coupon being edited, and whether a percentage is valid. */
interface CouponCreateView : BaseMvpView {
    fun onCouponDetailsLoaded(basicResponse: CouponBaseModel?)
    fun onDiscountValidated(isValid: Boolean?)
}

/** The discount-type screen's presenter: loads a coupon to edit and checks the discount's dates. */
open class MvpPresenter<V : CouponCreateView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchCouponDetails(code: String) {
        compositeDisposable.add(getDataManager().coupon(getDataManager().getAccessToken(), code)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.onCouponDetailsLoaded(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /** A percentage discount is between 1 and 100. */
    fun validatePercentage(percent: Int) {
        if (hasView()) mvpView.onDiscountValidated(percent in 1..100)
    }

    /** Whether the calendar's day at hour:minute is already past. */
    fun isBeforeCurrentTime(calendar: Calendar, hour: Int, minute: Int): Boolean {
        val picked = (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        return picked.before(Calendar.getInstance())
    }

    /** Whether the end (calendar's day at hour:minute) is not after the start. */
    fun isEndBeforeStart(calendar: Calendar, start: Calendar, hour: Int, minute: Int): Boolean {
        val end = (calendar.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        return !end.after(start)
    }
}
