/*
 * Runs one Razorpay checkout and returns its outcome to the calling activity. onCreate injects the
 * presenter, reads payment extras through one of three paths (an id-based payment, utility payment
 * data or utility notes), then calls openCheckout, which builds the JSON options and opens the
 * checkout. Razorpay reports back through onPaymentSuccess or onPaymentError. Each of these logs
 * course analytics when a course id was given, sets an activity result and finishes. The fields
 * are written in onCreate and read by every later method.
 */
package co.valmera.app.ui.common.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

import com.razorpay.Checkout
import com.razorpay.PaymentResultListener

import mvp.BaseMvpView
import mvp.DetachablePresenter

import analytics.Analytics

import javax.inject.Inject

import org.json.JSONObject

import viewextensions.asBoolean
import viewextensions.isNotNullOrEmpty
import utils.isValidId
import viewextensions.toAnalyticsValue

import helpers.AppInfo

import utils.AppLogger

class CommonOnlinePayActivity : BaseActivity(), PaymentResultListener {

    companion object {
        /**
         * Tag used when logging exceptions from the payment callbacks.
         */
        val TAG: String = CommonOnlinePayActivity::class.java.simpleName
    }

    /**
     * openCheckout reads user and organisation data from this presenter, so injection must happen
     * before checkout opens.
     */
    @Inject
    lateinit var presenter: DetachablePresenter<BaseMvpView>

    /**
     * Passed unchanged as the checkout amount and returned on success; Razorpay takes amounts in
     * the currency's smallest unit, matching the division by 100 in analytics.
     */
    private var amount = 0L
    private var id: String? = null
    private var idLabel: String? = null
    private var timeout: String? = null
    private var gatewayConfig: String? = null
    private var gatewayKey: String? = null
    private var gatewayNotes: String? = null
    private var prefillData: String? = null
    private var razorpayKey: String? = null
    private var orgImageUrl: String? = null
    private var utilNotesData: String? = null
    private var gatewayOrderId: String? = null
    private var installmentNumbers: java.util.ArrayList<Int>? = null

    /**
     * Coupon fields are read only when the id label is orderId, ignoring case; otherwise they stay
     * null.
     */
    private var isCouponApplied: Int? = null
    private var redemptionId: String? = null
    private var couponCode: String? = null
    private var courseId: String? = null
    private var courseName: String? = null
    private var state: String? = null
    /**
     * Stays null unless the INSTALLMENT_ID extra is present, in which case a missing int reads as
     * -1.
     */
    private var installmentId: Int? = null
    private var isTbCourse: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_online_pay)
        // Runs before the extras are read, so the presenter is attached by the time openCheckout
        // needs it.
        injectDependencies()

        if (intent.hasExtra("PARAM_TIMEOUT")) timeout = intent.getStringExtra("PARAM_TIMEOUT")
        if (intent.hasExtra("PARAM_GATEWAY_KEY")) gatewayKey = intent.getStringExtra("PARAM_GATEWAY_KEY")
        if (intent.hasExtra("PARAM_GATEWAY_NOTES")) gatewayNotes = intent.getStringExtra("PARAM_GATEWAY_NOTES")
        if (intent.hasExtra("PARAM_PREFILL_DATA")) prefillData = intent.getStringExtra("PARAM_PREFILL_DATA")
        if (intent.hasExtra("PARAM_GATEWAY_CONFIG")) gatewayConfig = intent.getStringExtra("PARAM_GATEWAY_CONFIG")
        if (intent.hasExtra("PARAM_RAZORPAY_KEY")) razorpayKey = intent.getStringExtra("PARAM_RAZORPAY_KEY")
        if (intent.hasExtra("ORG_IMAGE_URL")) orgImageUrl = intent.getStringExtra("ORG_IMAGE_URL")
        if (intent.hasExtra("PARAM_IS_TB_COURSE")) isTbCourse = intent.getBooleanExtra("PARAM_IS_TB_COURSE", false)
        // The branches are tried in order, so an intent matching the first never uses the utility
        // paths. An intent matching none shows an error toast and finishes without opening
        // checkout.
        if (intent.hasExtra("PARAM_AMOUNT") && intent.hasExtra("PARAM_ID") && intent.hasExtra("PARAM_ID_LABEL")) {
            // Here the amount is a long extra, while the utility branches below read it as a
            // string and parse it, with a missing string giving 0.
            amount = intent.getLongExtra("PARAM_AMOUNT", 0)
            id = intent.getStringExtra("PARAM_ID")
            idLabel = intent.getStringExtra("PARAM_ID_LABEL")

            // The true argument makes the comparison ignore case, and a null idLabel simply
            // doesn't match.
            if (idLabel.equals("orderId", true)) {
                isCouponApplied = intent.getIntExtra("PARAM_IS_COUPON_APPLIED", 0)
                couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
                redemptionId = intent.getStringExtra("PARAM_REDEMPTION_ID")
            }

            if (intent.hasExtra("PARAM_COURSE_ID")) courseId = intent.getStringExtra("PARAM_COURSE_ID")
            if (intent.hasExtra("PARAM_COURSE_NAME")) courseName = intent.getStringExtra("PARAM_COURSE_NAME")
            if (intent.hasExtra("PARAM_STATE")) state = intent.getStringExtra("PARAM_STATE")
            if (intent.hasExtra("INSTALLMENT_ID")) installmentId = intent.getIntExtra("INSTALLMENT_ID", -1)
            if (intent.hasExtra("INSTALLMENT_NUMBERS")) installmentNumbers = intent.getIntegerArrayListExtra("INSTALLMENT_NUMBERS")


            if (intent.hasExtra("PARAM_GATEWAY_ORDER_ID")) gatewayOrderId = intent.getStringExtra("PARAM_GATEWAY_ORDER_ID")

            openCheckout(amount)
        } else if (intent.hasExtra("PARAM_AMOUNT") && intent.hasExtra("PARAM_UTIL_PAYMENT_DATA")) {
            // This path leaves id null and stores no payment data field; openCheckout reads
            // PARAM_UTIL_PAYMENT_DATA straight from the intent as notes metadata.
            amount = intent.getStringExtra("PARAM_AMOUNT")?.toLong() ?: 0
            idLabel = intent.getStringExtra("PARAM_ID_LABEL")
            if (intent.hasExtra("PARAM_GATEWAY_ORDER_ID")) gatewayOrderId = intent.getStringExtra("PARAM_GATEWAY_ORDER_ID")

            openCheckout(amount)
        } else if (intent.hasExtra("PARAM_AMOUNT") && intent.hasExtra("PARAM_UTIL_NOTES_DATA")) {
            amount = intent.getStringExtra("PARAM_AMOUNT")?.toLong() ?: 0
            idLabel = intent.getStringExtra("PARAM_ID_LABEL")
            if (intent.hasExtra("PARAM_GATEWAY_ORDER_ID")) gatewayOrderId = intent.getStringExtra("PARAM_GATEWAY_ORDER_ID")
            // In openCheckout these notes replace the built notes unless gateway notes were also
            // given.
            utilNotesData = intent.getStringExtra("PARAM_UTIL_NOTES_DATA")

            openCheckout(amount)
        } else {
            showToast(getString(R.string.error_loading_try_again))
            finish()
        }
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Any failure while building options lands in the catch, which shows a toast and leaves the
     * activity open. Examples are malformed prefill, config or notes JSON, or a non-numeric
     * timeout.
     */
    private fun openCheckout(amount: Long) {
        val checkout = Checkout()

        try {
            // The dedicated Razorpay key wins over the gateway key; when neither is non-empty, no
            // key is set here.
            if (razorpayKey.isNotNullOrEmpty()) checkout.setKeyID(razorpayKey)
            else if (gatewayKey.isNotNullOrEmpty()) checkout.setKeyID(gatewayKey)

            val options = JSONObject()
            options.put("name", getString(R.string.app_name))
            options.put("currency", "INR")
            options.put("amount", amount)

            // Marks email and contact read-only so the prefilled values can't be edited in the
            // checkout form.
            val readonly = JSONObject()
            readonly.put("email", true)
            readonly.put("contact", true)
            options.put("readonly", readonly)

            val theme = JSONObject()
            theme.put("color", String.format("#%06X", 393306))
            options.put("theme", theme)

            // Caller-supplied prefill JSON is used whole; otherwise the stored user email and
            // mobile are sent.
            if (prefillData.isNotNullOrEmpty()) {
                options.put("prefill", JSONObject(prefillData ?: ""))
            } else {
                val prefill = JSONObject()
                prefill.put("email", presenter.getDataManager().getUserEmail())
                prefill.put("contact", presenter.getDataManager().getUserMobile())
                options.put("prefill", prefill)
            }

            if (gatewayConfig.isNotNullOrEmpty()) {
                options.put("config", JSONObject(gatewayConfig ?: ""))
            }

            if (timeout.isNotNullOrEmpty()) {
                options.put("timeout", timeout?.toInt())
            }

            // Notes come from exactly one source, in this order: gateway notes, utility notes,
            // then notes built here.
            if (gatewayNotes.isNotNullOrEmpty()) {
                options.put("notes", JSONObject(gatewayNotes ?: ""))
            } else if (utilNotesData.isNotNullOrEmpty()) {
                utilNotesData?.let { options.put("notes", JSONObject(it)) }
            } else {
                val offlineNotes = JSONObject()
                // The label itself is the key, e.g. orderId mapped to the id. With org.json,
                // putting a null value removes the key, so absent values such as id or couponCode
                // are left out rather than stored as null.
                idLabel?.let { offlineNotes.put(it, id) }
                if (idLabel.equals("orderId", true)) {
                    offlineNotes.put("type", "cart")
                    offlineNotes.put("isCouponApplied", isCouponApplied)
                    offlineNotes.put("redemptionId", redemptionId)
                    offlineNotes.put("couponCode", couponCode)
                }
                offlineNotes.put("orgId", presenter.getOrganizationDetails()?.orgId)
                offlineNotes.put("userId", presenter.getUserBaseModel().id)
                offlineNotes.put("orgCode", presenter.getOrganizationDetails()?.orgCode)
                // Yields, for example, "Android - 33" on a device at SDK level 33.
                offlineNotes.put("deviceType", "Android - ${android.os.Build.VERSION.SDK_INT}")
                offlineNotes.put("Api-Version", AppInfo.getApiVersion())
                state?.let { offlineNotes.put("state", it) }

                val paymentDetails = intent.getStringExtra("PARAM_UTIL_PAYMENT_DATA")
                paymentDetails?.let { offlineNotes.put("metadata", it) }

                installmentId?.let { if (it.isValidId()) offlineNotes.put("installmentId", it) }

                // The list is sent as its text form, e.g. [1, 2].
                installmentNumbers?.let { offlineNotes.put("installmentNumbers", it.toString()) }
                options.put("notes", offlineNotes)
            }

            if (gatewayOrderId.isNotNullOrEmpty()) options.put("order_id", gatewayOrderId)

            if (orgImageUrl.isNotNullOrEmpty()) options.put("image", orgImageUrl)
            else checkout.setImage(R.mipmap.ic_launcher)

            checkout.setImage(R.mipmap.ic_launcher)
            checkout.setFullScreenDisable(true)

            // The result arrives later through onPaymentSuccess or onPaymentError, which this
            // activity implements as the PaymentResultListener.
            checkout.open(this, options)
        } catch (e: Exception) {
            showToast(getString(R.string.error_in_payment) + e.message)
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Detaching before super.onDestroy pairs with the attach in injectDependencies.
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onPaymentSuccess(razorpayPaymentID: String?) {
        try {
            sendPaymentAnalytics("Purchase successful")
            // The caller receives the amount, the Razorpay payment id and the intent's id, which
            // is null on the utility paths.
            setResult(Activity.RESULT_OK, Intent()
                    .putExtra("PARAM_AMOUNT", amount)
                    .putExtra("PARAM_RAZORPAY_ID", razorpayPaymentID)
                    .putExtra("PARAM_ID", id))
            finish()
        } catch (e: Exception) {
            // The exception is only logged, so a failure before finish leaves the activity open.
            AppLogger.logException(TAG, "Exception in Razorpay onPaymentSuccess", e)
        }
    }

    override fun onPaymentError(errorCode: Int, errorMessage: String?) {
        try {
            sendPaymentAnalytics("Purchase failed")
            // The error code is sent as a string, and the message is passed under PARAM_ERROR_JSON
            // exactly as Razorpay gave it.
            setResult(Activity.RESULT_CANCELED, Intent()
                    .putExtra("PARAM_ERROR_CODE", errorCode.toString())
                    .putExtra("PARAM_ERROR_JSON", errorMessage))
            finish()
        } catch (e: Exception) {
            AppLogger.logException(TAG, "Exception in Razorpay onPaymentError", e)
        }
    }

    private fun sendPaymentAnalytics(status: String) {
        // Analytics is sent only when a course ID was given; a non-numeric ID is sent as given.
        courseId?.let {
            val params = HashMap<String, Any?>()

            params["course_id"] = it.toIntOrNull() ?: it
            courseName?.let { name -> params["course_name"] = name }
            // Integer division drops the remainder, so 150050 becomes 1500; zero or negative
            // amounts report 0.
            params["amount"] = if (amount > 0) (amount / 100) else 0L
            params["is_coupon_applied"] = isCouponApplied.asBoolean()
            // Any INSTALLMENT_ID extra, even one read as -1, counts as an instalment payment.
            params["is_installment"] = installmentId != null

            couponCode?.let { code -> params["coupon_code"] = code }
            params["state"] = state ?: ""
            isTbCourse?.let { d -> params["TB_course"] = d.toAnalyticsValue() }

            // Only the exact string "Purchase failed" selects the failure event; any other status
            // logs success.
            val eventName = if (status == "Purchase failed") "course_payment_failed" else "course_payment_successful"
            Analytics.logEvent(eventName, params, this@CommonOnlinePayActivity)
        }
    }
}
