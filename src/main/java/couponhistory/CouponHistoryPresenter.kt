/*
 * Loads what belongs to one coupon: its history, its usage, and the courses and students it is
 * limited to. History and usage both land in the view's showCouponHistory, so the callback alone
 * does not tell them apart. Courses and students go to a callback the caller passes, not to the
 * view. Each request runs on the io scheduler, answers on the ui scheduler, and is dropped once no
 * view is attached, with failures handed to handleError.
 */
package couponhistory

import api.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import couponselection.CouponSelectionModel
import io.reactivex.disposables.CompositeDisposable
import mvp.BaseMvpView
import schedulers.SchedulerProvider
import javax.inject.Inject

/** A coupon's history screen (and its usage screen): the entries it is given. */
interface CouponHistoryView : BaseMvpView {
    fun showCouponHistory(model: CouponHistoryBaseModel?)
}

/** Loads a coupon's history (what was done to it and its uses), or only its uses. */
open class CouponHistoryPresenter<V : CouponHistoryView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun fetchCouponHistory(code: String?) {
        compositeDisposable.add(getDataManager().couponHistory(getDataManager().getAccessToken(), code)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.showCouponHistory(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /**
     * Uses the same answer type and view callback as fetchCouponHistory; only the endpoint
     * differs.
     */
    fun fetchCouponUsage(code: String?) {
        compositeDisposable.add(getDataManager().couponUsage(getDataManager().getAccessToken(), code)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) mvpView.showCouponHistory(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /** The courses a coupon is limited to. */
    fun fetchCouponCourses(code: String?, onLoaded: (CourseListModel) -> Unit) {
        // onLoaded runs only while a view is attached, so a caller that has left the screen gets
        // no call.
        compositeDisposable.add(getDataManager().couponCourses(getDataManager().getAccessToken(), code)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) onLoaded(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }

    /** The students a coupon is limited to. */
    fun fetchCouponStudents(code: String?, onLoaded: (CouponSelectionModel) -> Unit) {
        // The student answer comes as a CouponSelectionModel, the same shape the student picker
        // pages through.
        compositeDisposable.add(getDataManager().couponStudents(getDataManager().getAccessToken(), code)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) onLoaded(response)
            }, { throwable ->
                if (hasView()) handleError(throwable as? RetrofitException, null, null)
            }))
    }
}
