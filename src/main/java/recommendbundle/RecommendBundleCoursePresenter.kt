package recommendbundle

import api.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The courses recommended with a course being bought: the bundle and its coupons from the backend;
 * the order takes the picked courses, and the payment made for it is reported to the backend.
 */
class RecommendBundleCoursePresenter<V : RecommendBundleCourseView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun attachView(view: V) = onAttach(view)

    /** The buyer's state, as they chose it before (none: null). */
    fun fetchStates() {
        load(getDataManager().getCourseState(getDataManager().getAccessToken())) { mvpView.onStateFetched(it.data) }
    }

    /** The bundle recommended with the course, with its courses' prices. */
    fun fetchPriceDetails(courseId: String) {
        load(getDataManager().getCourseBundle(getDataManager().getAccessToken(), courseId.toInt())) { mvpView.onBundleLoaded(it) }
    }

    /** The coupons for the course and the courses picked with it. */
    fun fetchCourseCoupons(courseId: String, selectedCourses: HashSet<Int>?) {
        val ids = selectedCourses?.joinToString(",")
        load(getDataManager().getCourseCoupons(getDataManager().getAccessToken(), courseId.toInt(), ids)) { mvpView.onCouponsLoaded(it) }
    }

    /** Puts the picked courses into the order; the prices are then updated and the payment opens. */
    fun fetchRecommendations(selected: HashSet<Int?>, orderId: String?, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int) {
        val body = JsonObject().apply {
            add("courseIds", JsonArray().apply { selected.filterNotNull().forEach { add(it) } })
            orderId?.let { addProperty("orderId", it) }
            redemptionId?.let { addProperty("redemptionId", it) }
            amount?.let { addProperty("amount", it) }
            couponCode?.let { addProperty("couponCode", it) }
            addProperty("couponId", couponApplied)
        }
        load(getDataManager().createCourseOrder(getDataManager().getAccessToken(), body)) { mvpView.onPriceUpdated() }
    }

    /** Reports the gateway's payment of the bundle's order; the screen then closes as paid. */
    fun createOrder(orderId: String, paymentId: String, amount: Long, state: String?, couponApplied: Int, redemptionId: String?, couponCode: String?) {
        val body = JsonObject().apply {
            addProperty("orderId", orderId)
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
            state?.let { addProperty("state", it) }
            addProperty("couponId", couponApplied)
            redemptionId?.let { addProperty("redemptionId", it) }
            couponCode?.let { addProperty("couponCode", it) }
        }
        load(getDataManager().verifyCoursePayment(getDataManager().getAccessToken(), body)) { mvpView.closeWithResult() }
    }

    private fun <T : Any> load(call: Observable<T>, onLoaded: (T) -> Unit) = load(call, { throwable ->
        if (throwable is RetrofitException && throwable.code == 401) handleError(throwable, null, null)
        else mvpView.showErrorMessage((throwable as? RetrofitException)?.errorMessage ?: throwable.message)
    }, onLoaded)
}
