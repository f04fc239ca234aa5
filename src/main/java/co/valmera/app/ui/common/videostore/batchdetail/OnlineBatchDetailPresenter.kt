/*
 * Drives a course's detail page through the backend. It loads the course's tabs, creates orders
 * for a plain or a gateway checkout, reports payments, changes the owner's course settings and
 * removes courses. Every request goes through load, which shows a progress dialog or an inline
 * loader, runs the call on the io scheduler, and hands the result to the view on the ui scheduler
 * only while a view is attached. fetchCourseTabs must run first, because it records the courseId
 * that verifyPayment sends and it sets isOwnCourse. The settings changes all share updateCourse,
 * which adds the course id and refreshes the overview on success.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import analytics.EventLogger
import api.ApiService
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.videostore.overview.SharedPermission
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import onlinecourse.OnlineBatchDetailView
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * A course's page: its tabs, its orders and payments, and the owner's actions (publish, feature,
 * remove, resellers' permissions, instalment alerts), all through the backend's course endpoints.
 */
class OnlineBatchDetailPresenter<V : OnlineBatchDetailView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The gateway a payment link opens for: the signed-in user's type. */
    class PaymentGateway(val type: Int?)

    /**
     * Set by fetchCourseTabs and sent by verifyPayment, so a payment verified before any tabs load
     * carries -1.
     */
    private var courseId = -1

    /** Whether the course is the signed-in user's own: a tutor's (the backend lists the org's courses to its tutors as theirs). */
    var isOwnCourse = false
        /**
         * Only fetchCourseTabs writes it, after the tabs arrive; until then it reads false.
         */
        private set

    /**
     * Built anew on each read from the stored user type, so it follows whoever is signed in now.
     */
    val paymentGateway: PaymentGateway
        get() = PaymentGateway(getDataManager().getUserType())

    /** The org's details (as stored at sign-in). */
    val organizationDetails: OrganizationDetails?
        @JvmName("organizationDetailsOfPage") get() = getOrganizationDetails()

    fun attachView(view: V) = onAttach(view)

    fun fetchCourseTabs(courseId: Int) {
        this.courseId = courseId
        // Uses the inline loader (false), not a dialog. isOwnCourse is set before the view is told
        // about the tabs, so onBatchTabsFetched can already read it.
        load(getDataManager().getCourseTabs(getDataManager().getAccessToken(), courseId), false) {
            isOwnCourse = isTutor()
            mvpView.onBatchTabsFetched(it)
        }
    }

    /**
     * Null optional fields are left out of the body rather than sent as null. A null amount is
     * sent as 0, and couponId is always sent. For example, amount 49900 with every optional field
     * null gives only courseId, amount 49900 and couponId.
     */
    private fun orderBody(courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponId: Int,
                          paymentGatewayId: Int?, installmentId: Int?) = JsonObject().apply {
        addProperty("courseId", courseId)
        addProperty("amount", amount ?: 0L)
        redemptionId?.let { addProperty("redemptionId", it) }
        couponCode?.let { addProperty("couponCode", it) }
        addProperty("couponId", couponId)
        paymentGatewayId?.let { addProperty("paymentGatewayId", it) }
        installmentId?.let { addProperty("installmentId", it) }
    }

    /** An order for the course (or its instalment); the page goes on to pay it. */
    fun createOrder(courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponId: Int,
                    paymentGatewayId: Int?, installmentId: Int? = null) {
        val body = orderBody(courseId, redemptionId, amount, couponCode, couponId, paymentGatewayId, installmentId)
        load(getDataManager().createCourseOrder(getDataManager().getAccessToken(), body), true) {
            // Turns the bundle on only when the response has exactly 1; any other value, or none,
            // turns it off.
            mvpView.setRecommendBundleEnabled(it.recommendBundle == 1)
            mvpView.setOrderDetails(it.data?.orderId, it.data?.gatewayOrderId, it.data?.gatewayTimeout)
        }
    }

    /** An order through the org's gateway (its code); the page pays it by the gateway's way. */
    fun createGatewayOrder(gatewayCode: String?, courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?,
                           couponId: Int, paymentGatewayId: Int?, state: String?, installmentId: Int? = null,
                           installmentNumbers: ArrayList<Int>? = null) {
        val body = orderBody(courseId, redemptionId, amount, couponCode, couponId, paymentGatewayId, installmentId)
        // These fields go on top of the common order fields. The instalment numbers go as a JSON
        // array, for example [2, 3].
        gatewayCode?.let { body.addProperty("gatewayCode", it) }
        state?.let { body.addProperty("state", it) }
        installmentNumbers?.let { numbers -> body.add("installmentNumbers", JsonArray().apply { numbers.forEach { add(it) } }) }
        load(getDataManager().createCourseOrder(getDataManager().getAccessToken(), body), true) {
            mvpView.setRecommendBundleEnabled(it.recommendBundle == 1)
            mvpView.onCartCreated(it.data)
        }
    }

    fun getPaymentGateways(orgId: Int?, paymentType: String) {
        // A null orgId falls back to the signed-in org's id.
        load(getDataManager().getPaymentGateways(getDataManager().getAccessToken(), orgId ?: getOrgId(), paymentType), true) {
            mvpView.onGatewaysPayloadFetched(it)
        }
    }

    /** The order is made: the in-app payment opens for it. */
    fun initiatePayment(courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponId: Int, orderId: String?,
                        paymentGatewayId: Int?, installmentId: Int, installmentNumbers: ArrayList<Int>?) {
        mvpView.onCheckoutStarted(null)
    }

    /** Reports the gateway's payment of the order; the backend then counts the course (or instalment) paid. */
    fun verifyPayment(orderId: String, paymentId: String, amount: Long, setAsDefault: Boolean, stateName: String?, stateKey: String?,
                      couponId: Int, redemptionId: String?, couponCode: String?, installmentId: Int?, paidInstallmentNumbers: ArrayList<Int>?) {
        // The course id comes from the field set by fetchCourseTabs, not from a parameter. The
        // state name is sent under the key "state".
        val body = JsonObject().apply {
            addProperty("courseId", courseId)
            addProperty("orderId", orderId)
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
            addProperty("setAsDefault", setAsDefault)
            stateName?.let { addProperty("state", it) }
            stateKey?.let { addProperty("stateKey", it) }
            addProperty("couponId", couponId)
            redemptionId?.let { addProperty("redemptionId", it) }
            couponCode?.let { addProperty("couponCode", it) }
            installmentId?.let { addProperty("installmentId", it) }
        }
        load(getDataManager().verifyCoursePayment(getDataManager().getAccessToken(), body), true) { mvpView.onPaymentComplete() }
    }

    private fun updateCourse(courseId: Int, body: JsonObject) {
        // Each settings change sends only its own field plus courseId, so one call changes one
        // setting. The body passed in is changed in place.
        body.addProperty("courseId", courseId)
        load(getDataManager().updateCourseSettings(getDataManager().getAccessToken(), body), true) { mvpView.refreshOverviewFragment() }
    }

    fun updateCourseStatus(courseId: Int, isPublished: Int) = updateCourse(courseId, JsonObject().apply { addProperty("isPublished", isPublished) })

    fun updateFeatured(courseId: Int, isFeatured: Int) = updateCourse(courseId, JsonObject().apply { addProperty("isFeatured", isFeatured) })

    /**
     * The id is sent under dismissedInstallmentId.
     */
    fun updateInstallmentStatus(courseId: Int, activeInstallmentId: Int) =
        updateCourse(courseId, JsonObject().apply { addProperty("dismissedInstallmentId", activeInstallmentId) })

    fun updateResellPermissions(courseId: Int, permissions: ArrayList<SharedPermission>) {
        // Every permission is sent as a {key, isEnabled} object, whether it is enabled or not, so
        // the backend gets the full list; two permissions give a two-element array.
        val list = JsonArray()
        for (permission in permissions) list.add(JsonObject().apply {
            addProperty("key", permission.key)
            addProperty("isEnabled", permission.isEnabled)
        })
        updateCourse(courseId, JsonObject().apply { add("sharedPermissions", list) })
    }

    fun removeCourse(courseId: Int) {
        load(getDataManager().removeCourse(getDataManager().getAccessToken(), courseId), true) { mvpView.onCourseDeleted() }
    }

    /** A step of the course's purchase funnel (coursefunnel.AnalyticsEvent), in the event log. */
    fun trackEvent(eventId: Int, courseId: Int, purchaseStatus: Int?, folderId: Int?, contentId: Int?, contentType: Int?,
                   paymentId: String?, lastAction: String?) {
        // event_id and course_id are always sent. Every other property is added only when it is
        // not null, so a null folderId leaves folder_id out.
        val properties = hashMapOf<String, Any>("event_id" to eventId, "course_id" to courseId)
        purchaseStatus?.let { properties["is_purchased"] = it }
        folderId?.let { properties["folder_id"] = it }
        contentId?.let { properties["content_id"] = it }
        contentType?.let { properties["content_type"] = it }
        paymentId?.let { properties["payment_id"] = it }
        lastAction?.let { properties["last_action"] = it }
        EventLogger.logEvent("course_funnel", properties, ValmeraApplication.appContext)
    }

    /**
     * Shows the dialog for user actions (withDialog) or the inline loader otherwise, and hides
     * that same one on both success and error. The subscription is kept in compositeDisposable. A
     * result that arrives after the view detaches is dropped, because nothing is touched without
     * hasView.
     */
    private fun <T : Any> load(call: Observable<T>, withDialog: Boolean, onLoaded: (T) -> Unit) {
        if (withDialog) mvpView.showProgressDialog() else mvpView.showLoading()
        compositeDisposable.add(call
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    if (withDialog) mvpView.dismissProgressDialog() else mvpView.hideProgress()
                    onLoaded(response)
                }
            }, { throwable ->
                if (hasView()) {
                    if (withDialog) mvpView.dismissProgressDialog() else mvpView.hideProgress()
                    // A 401 goes to handleError. Any other failure shows the server's
                    // errorMessage, or else the throwable's message, or else an empty string.
                    if (throwable is RetrofitException && throwable.code == 401) handleError(throwable, null, null)
                    else mvpView.showError((throwable as? RetrofitException)?.errorMessage ?: throwable.message ?: "")
                }
            }))
    }
}
