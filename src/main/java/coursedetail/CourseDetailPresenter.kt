/*
 * Two presenters for course screens: CourseDetailPresenter loads a course and records its payment,
 * and ContentPresenter loads one folder's contents. CourseDetailPresenter sends both of its
 * requests through its private load, which applies one error rule. An HTTP 401 RetrofitException
 * goes to handleError, and anything else becomes an error message on the view. ContentPresenter
 * subscribes directly, shows loading before the call, and hides it on either outcome.
 */
package coursedetail

import api.ApiService
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import permissions.AppPermission
import schedulers.SchedulerProvider
import utils.NetworkUtils
import javax.inject.Inject

/** Loads a course's detail and verifies its purchase. */
class CourseDetailPresenter<V : CourseDetailView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attach(view: V) = onAttach(view)

    fun detach() = onDetach()

    fun getUserType(): Int = getDataManager().getUserType()

    fun isUserLoggedIn(): Boolean = isLoggedIn()

    fun isNetworkConnected(): Boolean = NetworkUtils.isNetworkAvailable(ValmeraApplication.appContext)

    fun getPermissionRequests(vararg permissions: String): Array<AppPermission> = getPermissionArray(*permissions)

    fun getCourseDetail(courseId: Int) {
        load(getDataManager().getCourseDetail(getDataManager().getAccessToken(), courseId)) {
            val course = it.data
            // A response without data is shown as an error, not as an empty course.
            if (course == null) mvpView.showError("This course is not available")
            else mvpView.showCourseDetails(course)
        }
    }

    /** Reports the gateway's payment of the course; the backend then counts it as bought. */
    fun verifyPayment(courseId: Int, paymentId: String, amount: Long) {
        // For example, courseId 7, paymentId "p1" and amount 49900 give
        // {"courseId":7,"paymentId":"p1","amount":49900}. amount is sent exactly as passed, with
        // no change of units.
        val body = JsonObject()
        body.addProperty("courseId", courseId)
        body.addProperty("paymentId", paymentId)
        body.addProperty("amount", amount)
        // On success the only call is restartAfterPurchase, and the response body is not read.
        load(getDataManager().verifyCoursePayment(getDataManager().getAccessToken(), body)) { mvpView.restartAfterPurchase() }
    }

    /**
     * Passes the call on to the three-argument load with this error handler. The message shown
     * falls back from the RetrofitException's errorMessage to the throwable's message, then to an
     * empty string.
     */
    private fun <T : Any> load(call: Observable<T>, onLoaded: (T) -> Unit) = load(call, { throwable ->
        if (throwable is RetrofitException && throwable.code == 401) handleError(throwable, null, null)
        else mvpView.showError((throwable as? RetrofitException)?.errorMessage ?: throwable.message ?: "")
    }, onLoaded)
}

/** Loads a folder's content. */
class ContentPresenter<V : ContentView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun getContents(courseId: Int, batchCode: String?, folderId: Int) {
        // This is called before subscribing and without a hasView check, so a view must already be
        // attached.
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().getCourseContents(getDataManager().getAccessToken(), courseId, batchCode, folderId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // A missing list is shown as an empty one.
                    mvpView.showContents(response.data?.contents ?: ArrayList())
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Failures that are not a RetrofitException skip handleError and show only
                    // their message, which may be null.
                    if (throwable is RetrofitException) handleError(throwable, null, null)
                    else mvpView.showErrorMessage(throwable.message)
                }
            }))
    }
}
