/*
 * Checks with the backend whether a coupon code is still free, and reports the answer to the
 * coupon's name-and-code screen. The code is upper-cased before it is sent, so "abc1" is checked
 * as "ABC1". The request runs on the io scheduler and its answer arrives on the ui scheduler.
 * Nothing happens there once the view is gone.
 */
package coupon

import api.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The coupon's name-and-code screen: told whether the code typed is still free. */
interface CreateCouponView : BaseMvpView {
    fun onCouponCodeAvailable(message: String?)
    fun onCouponCodeNotAvailable(couponModel: CouponBaseModel)
}

/** Asks the backend whether a coupon code is free. */
open class CreateCouponPresenter<V : CreateCouponView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun checkCouponCode(code: String) {
        compositeDisposable.add(getDataManager().couponAvailability(getDataManager().getAccessToken(), code.uppercase())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (!hasView()) return@subscribe
                // Only an explicit true in data.isAvailable counts as free. A missing data block
                // or a null flag goes to onCouponCodeNotAvailable with the whole response.
                if (response.data?.isAvailable == true) mvpView.onCouponCodeAvailable(response.message)
                else mvpView.onCouponCodeNotAvailable(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }
}
