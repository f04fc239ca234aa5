/*
 * Shows one course's detail screen. A ViewPager always starts with an overview page, followed by
 * the tabs whose order the presenter fetches. The presenter reports back through the view
 * callbacks: tab settings, overview data, order, cart, signed payload and gateway results. The
 * activity keeps checkout state in fields that later steps read. These include amount, coupon,
 * redemption, order ids, selected state and installment flags. Checkout runs from onBuyNowClick to
 * the state picker when one is needed, then startCheckout, then presenter order or gateway calls,
 * then a payment activity started for result, and finally verifyPayment in onActivityResult. Owner
 * actions (publish, feature, delete, permissions, web link) sit in a bottom sheet that is rebuilt
 * each time the overview loads.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse
import co.valmera.app.data.model.bundlerecommendation.SignedPayloadData
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.CourseMaxCouponModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.StateAdapter
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.valmera.app.ui.common.videostore.editCourse.EditCourseActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.batchdetails.students.BatchDetailsFragment
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment

import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import analytics.EventLogger
import announcements.AnnouncementHistoryFragment
import homework.AssignmentsFragment
import coursecontent.ContentFragment
import coursecontent.OnlineCourseCallbacks
import coursefeatures.CourseFeaturesFragment
import coursefunnel.AnalyticsEvent
import courseoverview.CourseOverviewFragment
import courseoverview.CourseOverviewListener
import courseoverview.PaymentInstallmentBottomSheet
import databinding.ActivityOnlineBatchDetailBinding
import dialogs.ConfirmDialog
import extensions.hasText
import extensions.hasValue
import extensions.isDefined
import extensions.isDisabled
import extensions.isEnabled
import co.valmera.app.ui.base.BaseFragment
import javax.inject.Inject
import livesessions.LiveFragment
import onlinecourse.OnlineBatchDetailView
import adapters.BatchDetailsPagerAdapter
import shareoptions.ShareCourseAdapter
import tracking.AnalyticsTracker
import ui.CourseDeletedEvent
import ui.ScreenClosedEvent
import constants.AppConstants
import utils.AppLogger
import utils.DeeplinkUtils as DeeplinkNavigator
import utils.FileUtils
import utils.ImageLoader
import utils.ShareHelper
import utils.StringUtils

import java.util.Locale

/**
 * Serves as the presenter's view and as the listener for the overview, content, announcement,
 * homework, student, feature, share and installment components. Many of the overrides below only
 * store a value in a field, and a later checkout or payment step reads that field.
 */
class OnlineBatchDetailActivity : BaseActivity(), OnlineBatchDetailView, CourseOverviewListener,
    OnlineCourseCallbacks, AnnouncementHistoryFragment.AnnouncementHistoryListener, AssignmentsFragment.HomeworkListener,
    BatchStudentsFragment.BatchStudentsListener, CourseFeaturesFragment.CourseFeaturesListener,
    ShareCourseAdapter.ShareListener, PaymentInstallmentBottomSheet.PaymentInstallmentListener {


    /**
     * Injected by injectDependencies, which onCreate runs before any presenter call. attachView
     * must happen before fetchCourseTabs so the tab result can reach onBatchTabsFetched.
     */
    @Inject
    lateinit var presenter: OnlineBatchDetailPresenter<OnlineBatchDetailView>

    /**
     * The page change listener rewrites this on every page selection: true only when the selected
     * page is an AssignmentsFragment. isAssignmentsTabSelected reports it.
     */
    private var assignmentsTabSelected: Boolean = false
    /**
     * Holds the dialog opened by showProgressDialog so that dismissProgressDialog can close it. It
     * is null whenever no dialog is tracked.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * The presenter sets this through setInstallmentSheetShown. onBackPressed shows the
     * installment sheet at alert state 3 only while this is false.
     */
    private var installmentSheetShown = false
    /**
     * Holds the installment sheet most recently shown by the alert helpers. onOverviewLoaded
     * dismisses it first, so a reload never leaves an old sheet over the new data.
     */
    private var installmentSheet: PaymentInstallmentBottomSheet? = null
    /**
     * Set by onAmountLong and sent as the payment amount. onBuyNowClick divides it by 100 for
     * final_amount, so 49900 is reported as 499.0. getAmount returns 0 while it is null.
     */
    private var courseAmount: Long? = null
    /**
     * Mirrors the set-default checkbox in the state sheet and is passed to verifyPayment after a
     * successful payment result.
     */
    private var setAsDefault: Boolean = false
    /**
     * Built in setupViewPager. Every add*Tab helper asks it for label positions and appends its
     * fragment to it.
     */
    private var batchDetailsPagerAdapter: BatchDetailsPagerAdapter? = null
    /**
     * The overview page is always added first, so getPositionByName falls back to 0 when the
     * overview label is not found.
     */
    private var overviewFragment: CourseOverviewFragment? = null
    private var contentFragment: ContentFragment? = null
    private var announcementFragment: AnnouncementHistoryFragment? = null
    private var batchDetailsFragment: BatchDetailsFragment? = null
    private var courseFeaturesFragment: CourseFeaturesFragment? = null
    private var liveFragment: LiveFragment? = null
    /**
     * Holds the tab settings sorted by order. It stays null, or keeps its earlier value, when a
     * fetched settings list is empty. While it is null, only the overview page is added.
     */
    private var batchTabsSettings: BatchTabsOrderSettings? = null
    /**
     * Rebuilt by setupActionsSheet on every overview load and shown from the more-options button.
     */
    private var actionsSheet: BottomSheetDialog? = null
    /**
     * Both of these are assigned only in onOverviewLoaded and are null before the first load, so
     * every read elsewhere goes through a null-safe chain.
     */
    private var metaData: GetOverviewModel.MetaData? = null
    private var overViewModel: GetOverviewModel.OverViewModel? = null
    /**
     * Exists only after an overview with a states list has loaded. Until then, showStateSheet does
     * nothing.
     */
    private var statePickerSheet: BottomSheetDialog? = null
    private var shareSheet: BottomSheetDialog? = null
    private lateinit var shareCourseAdapter: ShareCourseAdapter
    /**
     * Set through setInstallmentAlertFlag. When isEnabled accepts it, onOverviewLoaded opens the
     * share sheet and then sets it to NO, so the sheet opens once per flag.
     */
    private var shareFlag: Int? = -1
    /**
     * Starts at 0 and goes back to 0 after a verified payment, together with the order, redemption
     * and coupon fields.
     */
    private var couponId = 0
    private var redemptionId: String? = null
    private var couponCode: String? = null
    /**
     * Filled by setOrderDetails or onCartCreated and read when the payment screen is launched. The
     * back-press analytics also include it while it is set.
     */
    private var orderId: String? = null
    private var gatewayOrderId: String? = null
    private var timeout: Int? = null
    /**
     * When true, onCartCreated and proceedToPayment open the bundle recommendation screen (request
     * 3842) instead of paying directly. It is reset after a verified payment.
     */
    private var recommendBundleEnabled = false
    /**
     * Once trackCourseEvent is called with applyCoupon true, this stays true for the life of the
     * instance. Nothing in this class clears it.
     */
    private var hasCoupon = false
    /**
     * Starts at -1 and is replaced by setPaymentGatewayId. onBuyNowClick passes it to isDefined to
     * decide whether the state picker can be skipped.
     */
    private var paymentGatewayId: Int? = -1
    /**
     * Gates the automatic installment sheet in handleInstallmentAlertOnLoad. showInstallmentAlert
     * ignores it.
     */
    private var installmentAlertEnabled = true
    /**
     * Turned on when an overview arrives with installment alert state 2 and an alert present.
     * Nothing in this class turns it back off.
     */
    private var installmentAlertActive = false
    /**
     * Copied from the overview's installments whenever that value is non-null, and forwarded to
     * ContentActivity as PURCHASED_VIA_INSTALLMENT.
     */
    private var purchasedViaInstallment = false
    /**
     * Copied from the paid installment summary just before a payment or order call, so it reflects
     * the most recent overview.
     */
    private var installmentNumbers: ArrayList<Int>? = null
    /**
     * Read from LAST_FUNNEL_ACTION in onCreate and sent only with the single COURSE_OVERVIEW
     * event.
     */
    private var lastFunnelAction: String? = "default"
    // Course Funnel Analytics
    private var purchaseStatus: Int? = -1
    /**
     * The overview may load many times (refresh, errors, flag changes). This flag makes sure
     * COURSE_OVERVIEW is tracked only once per activity instance.
     */
    private var purchaseEventSent = false
    private var clickedSource: String? = null
    /**
     * Starts at -1. onInstallmentAmount sets it and onInstallmentReset puts it back to -1. When
     * hasValue accepts it, order creation uses it instead of courseAmount.
     */
    private var installmentAmount: Long? = -1L

    /**
     * Records the content tab's pager position so restoreSelectedTab can return to it. At -1 no
     * tab is restored.
     */
    private var selectedTabIndex: Int = -1

    /**
     * Stays -1 in this class. It is passed to ContentFragment and to the CONTENT_LIST event.
     */
    private var folderId: Int = -1
    /**
     * Stays -1 when the launch intent lacks PARAM_COURSE_ID. Every presenter call and every
     * relaunch intent uses this value.
     */
    private var courseId: Int = -1
    private var courseName: String? = null
    /**
     * Read once from the intent. The first overview load shows the purchase success UI and then
     * clears it, so later reloads do not show that UI again.
     */
    private var openedAsPurchased: Boolean = false
    /**
     * These three texts come from the relaunch intent or from the installment success info. When
     * both heading and subtext are non-null, a success dialog is used; otherwise the success sheet
     * is used.
     */
    private var purchasedHeading: String? = null
    private var purchasedSubText: String? = null
    private var purchasedButtonText: String? = null
    /**
     * Taken from PARAM_COURSE_SHOW_SHARE. onOverviewLoaded checks it on every load, together with
     * shareFlag.
     */
    private var showShareOnLoad: Boolean = false
    /**
     * setSelectedState mutates this object in place, while the state adapter replaces it. Its name
     * and key go to checkout, to verifyPayment and to the bundle screen.
     */
    private var selectedState = GetOverviewModel.States()

    /**
     * Registered in onStart and unregistered in onStop, so content refresh broadcasts only act
     * while the screen is visible. Each one makes the content tab reload.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A Kotlin equals call on a nullable receiver returns false for a null action, so a
            // null intent is ignored.
            if (intent?.action.equals("INTENT_FILTER_REFRESH_CONTENT")) {
                contentFragment?.onRetry()
            }
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy, so announcement changes refresh the list
     * even while the screen is stopped. The intent content is not inspected.
     */
    private val announcementReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            announcementFragment?.refreshList()
        }

    }

    /**
     * Nothing is sent until the overview details exist. The price is added only when known.
     * hasCoupon is reported as YES or NO from the sticky field. Any exception thrown while
     * building or sending the event is caught here, so analytics cannot interrupt the caller.
     */
    override fun trackCourseEvent(eventName: String, applyCoupon: Boolean) {
        if (applyCoupon)
            hasCoupon = true
        try {
            val data = Bundle()
            overViewModel?.overViewCourseModel?.details?.let {
                data.putInt("courseId", courseId)
                data.putString("courseName", it.name ?: "N/A")
                overViewModel?.overViewCourseModel?.priceDetails?.coursePrice?.let { price ->
                    data.putFloat("coursePrice", price.toFloat())
                }
                if (hasCoupon) {
                    data.putInt("hasCoupon", AppConstants.YesNo.YES.value)
                } else {
                    data.putInt("hasCoupon", AppConstants.YesNo.NO.value)
                }
                // Events whose names appear in this array get a courseStatus entry from
                // getCourseStatus, and only when the presenter marks the course as the user's own.
                val apply = arrayOf("viewed_course_content", "viewed_course_repeatedly", "viewed_course_free_video", "viewed_course_content", "viewed_one_course", "liked_course")
                if (presenter.isOwnCourse) {
                    for (str in apply) {
                        if (str == eventName) {
                            data.putString("courseStatus", getCourseStatus())
                            break
                        }
                    }
                }
                AnalyticsTracker.track(this, eventName, data)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Maps each share type name to a target app package and passes the link's URL and text.
     * MOREAPPS opens a generic share with the text only. A type not listed here does nothing.
     */
    override fun onShareLinkClicked(linkModel: GetOverviewModel.Links) {
        when (linkModel.type) {
            AppConstants.ShareType.WHATSAPP.name -> {
                ShareHelper.getInstance().shareToApp(this, "com.whatsapp", linkModel.shareUrl, linkModel.shareText)
            }
            AppConstants.ShareType.FACEBOOK.name -> {
                ShareHelper.getInstance().shareToApp(this, "com.facebook.katana", linkModel.shareUrl, linkModel.shareText)
            }
            AppConstants.ShareType.TELEGRAM.name -> {
                ShareHelper.getInstance().shareToApp(this, "org.telegram.messenger", linkModel.shareUrl, linkModel.shareText)
            }
            AppConstants.ShareType.LINKEDIN.name -> {
                ShareHelper.getInstance().shareToApp(this, "com.linkedin", linkModel.shareUrl, linkModel.shareText)
            }
            AppConstants.ShareType.TWITTER.name -> {
                ShareHelper.getInstance().shareToApp(this, "com.twitter.android", linkModel.shareUrl, linkModel.shareText)
            }
            AppConstants.ShareType.MOREAPPS.name -> {
                ShareHelper.getInstance().shareGeneric(this, linkModel.shareText)
            }
        }
    }

    /**
     * Relaunches this screen for the same course with PARAM_COURSE_PURCHASED false and finishes
     * the current one, so the new instance loads everything again. onActivityResult calls it after
     * a successful edit (request 1875).
     */
    private fun restartPurchaseFlow() {
        startActivity(
            Intent(this, OnlineBatchDetailActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_COURSE_PURCHASED", false)
        )
        finish()
    }

    /**
     * Used on the non-gateway paths (signed payload fallback and onCheckoutStarted). It reads
     * orderId, gatewayOrderId and timeout, which setOrderDetails stored earlier. The installment
     * success texts are captured here so that onPaymentComplete can pass them to the relaunched
     * screen.
     */
    private fun openOnlinePayment() {
        val installmentId = overViewModel?.overViewCourseModel?.installments?.installmentId ?: -1
        if (isEnabled(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment)) {
            overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.successfulPaymentInfo?.let {
                purchasedHeading = it.heading
                purchasedSubText = it.subText
                purchasedButtonText = it.button_text
            }
        }
        overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers?.let {
            installmentNumbers = it
        }
        val intent = Intent(this, CommonOnlinePayActivity::class.java).apply {
            putExtra("PARAM_AMOUNT", courseAmount)
            putExtra("PARAM_ID", orderId)
            putExtra("PARAM_ID_LABEL", "orderId")
            putExtra("PARAM_IS_COUPON_APPLIED", couponId)
            putExtra("PARAM_COUPON_CODE", couponCode)
            putExtra("PARAM_REDEMPTION_ID", redemptionId)
            putExtra("PARAM_COURSE_ID", courseId.toString())
            putExtra("PARAM_COURSE_NAME", courseName)
            putExtra("PARAM_STATE", selectedState.name)
            putExtra("INSTALLMENT_ID", installmentId)
            putExtra("INSTALLMENT_NUMBERS", installmentNumbers)
            putExtra("PARAM_GATEWAY_ORDER_ID", gatewayOrderId)
            putExtra("PARAM_TIMEOUT", timeout.toString())
        }
        // onActivityResult matches request 6009. A RESULT_OK result verifies the payment with the
        // presenter, while RESULT_CANCELED is tracked as a failed payment.
        startActivityForResult(
            intent.putExtra("PARAM_IS_TB_COURSE", isEnabled(overViewModel?.overViewCourseModel?.metadata?.isTbTest)),
            6009
        )
    }

    /**
     * The coupon id and code stay until a verified payment result resets them. Order creation,
     * gateway calls and verifyPayment all read them.
     */
    override fun setCouponDetails(id: Int, code: String?) {
        this.couponId = id
        this.couponCode = code
    }

    /**
     * Builds the same payment intent as openOnlinePayment, but takes the gateway order id, key,
     * notes, prefill data, config and timeout from the cart rather than from setOrderDetails. A
     * null cart sends null for each of these.
     */
    private fun openRazorpayPayment(cart: DataCart?) {
        val installmentId = overViewModel?.overViewCourseModel?.installments?.installmentId ?: -1
        if (isEnabled(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment)) {
            overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.successfulPaymentInfo?.let {
                purchasedHeading = it.heading
                purchasedSubText = it.subText
                purchasedButtonText = it.button_text
            }
        }
        overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers?.let {
            installmentNumbers = it
        }
        val intent = Intent(this, CommonOnlinePayActivity::class.java).apply {
            putExtra("PARAM_AMOUNT", courseAmount)
            putExtra("PARAM_ID", orderId)
            putExtra("PARAM_ID_LABEL", "orderId")
            putExtra("PARAM_IS_COUPON_APPLIED", couponId)
            putExtra("PARAM_COUPON_CODE", couponCode)
            putExtra("PARAM_REDEMPTION_ID", redemptionId)
            putExtra("PARAM_COURSE_ID", courseId.toString())
            putExtra("PARAM_COURSE_NAME", courseName)
            putExtra("PARAM_STATE", selectedState.name)
            putExtra("INSTALLMENT_ID", installmentId)
            putExtra("INSTALLMENT_NUMBERS", installmentNumbers)
            putExtra("PARAM_GATEWAY_ORDER_ID", cart?.gatewayOrderId)
            putExtra("PARAM_GATEWAY_KEY", cart?.gatewayKey)
            putExtra("PARAM_GATEWAY_NOTES", cart?.gatewayNotes)
            putExtra("PARAM_PREFILL_DATA", cart?.prefillData)
            putExtra("PARAM_GATEWAY_CONFIG", cart?.gatewayConfig)
            putExtra("PARAM_TIMEOUT", cart?.gatewayTimeout.toString())
        }
        startActivityForResult(
            intent.putExtra("PARAM_IS_TB_COURSE", isEnabled(overViewModel?.overViewCourseModel?.metadata?.isTbTest)),
            6009
        )
    }

    /**
     * Chooses the payment path from the cart's gateway code. TAZAPAY and RAPIDPAY open the cart's
     * deeplink only when it has one. Any other or null code goes to openRazorpayPayment. CART_ADD
     * is tracked after every branch.
     */
    private fun handleCartGateway(cart: DataCart?) {
        when (cart?.gatewayCode) {
            AppConstants.GatewayCode.RAZORPAY.value -> {
                openRazorpayPayment(cart)
            }
            AppConstants.GatewayCode.TAZAPAY.value -> {
                cart?.deepLink?.let {
                    DeeplinkNavigator.openDeeplink(this, it,
                        presenter.paymentGateway.type)
                }
            }
            AppConstants.GatewayCode.RAPIDPAY.value -> {
                cart?.deepLink?.let {
                    DeeplinkNavigator.openDeeplink(this, it,
                        presenter.paymentGateway.type)
                }
            }
            else -> openRazorpayPayment(cart)
        }
        presenter.trackEvent(
            AnalyticsEvent.CART_ADD.eventId,
            courseId,
            purchaseStatus,
            null,
            null,
            null,
            null,
            null
        )
    }

    /**
     * Refreshes the overview after showing the message, so the page can reload once the user has
     * seen the error.
     */
    override fun showError(message: String) {
        showSnackbarWithAction(message, getString(R.string.okay))
        overviewFragment?.refreshPage()
    }

    /**
     * Each text falls back to a string resource when the launch extras or installment info did not
     * supply it.
     */
    private fun showPaymentSuccessDialog() {
        val heading = purchasedHeading ?: getString(R.string.payment_successful)
        val subText = purchasedSubText ?: getString(R.string.paid_installment)
        val buttonText = purchasedButtonText ?: getString(R.string.start_learning_now)
        ConfirmDialog(
            this,
            3,
            R.drawable.ic_publish_dialog,
            heading,
            subText, buttonText, PaymentSuccessListener(), false
        ).show()
    }


    override fun setPaymentGatewayId(paymentId: Int?) {
        paymentGatewayId = paymentId
    }

    /**
     * The share button opens the social share sheet when the overview allows share objects;
     * otherwise the overview fragment shares by name. "Check later" closes both the sheet and the
     * screen, while the course button closes only the sheet.
     */
    private fun showPaymentSuccessSheet(name: String?) {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_success_payment, null)
        val tvCourseName = view.findViewById<TextView>(R.id.tv_course_name)!!
        val btnCourse = view.findViewById<Button>(R.id.btn_sheet_course)!!
        val btnLater = view.findViewById<TextView>(R.id.tv_check_later)!!
        val btnShare = view.findViewById<LinearLayout>(R.id.sharecoupon_button)!!
        tvCourseName.text = name
        btnShare.setOnClickListener {
            if (isEnabled(overViewModel?.overViewCourseModel?.metadata?.toShowShareObjects)) {
                overViewModel?.overViewCourseModel?.socialLinks?.let { links ->
                    showShareSheet(links)
                }
            } else {
                overviewFragment?.shareCourse(name)
            }
        }
        btnCourse.setOnClickListener {
            bottomSheetDialog.dismiss()
        }
        btnLater.setOnClickListener {
            bottomSheetDialog.dismiss()
            finish()
        }
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }


    /**
     * Stores the flag in shareFlag and refreshes the overview. The flag is read the next time
     * onOverviewLoaded runs.
     */
    override fun setInstallmentAlertFlag(flag: Int?) {
        shareFlag = flag
        overviewFragment?.refreshPage()
    }

    /**
     * Enables swipe refresh only for the duration of loading. hideProgress disables it again one
     * second later.
     */
    override fun showLoading() {
        binding.swipeRefresh.isEnabled = true
        binding.swipeRefresh.isRefreshing = true
    }

    /**
     * Reads purchaseStatus, so this reflects the last loaded overview and holds -1 before the
     * first load.
     */
    override fun isCoursePurchased(): Boolean {
        return isEnabled(purchaseStatus)
    }

    /**
     * Null links do nothing. When the organisation asks for generic sharing, a UTIL_SHARE deeplink
     * carries the more-apps text. Otherwise a new sheet is inflated on every call and replaces
     * shareSheet, so the close button dismisses the latest one.
     */
    private fun showShareSheet(links: GetOverviewModel.SocialLinks?) {
        links ?: return
        val org = presenter.organizationDetails
        if (isEnabled(org?.isGenericShare)) {
            val deeplinkModel = DeeplinkModel()
            deeplinkModel.screen = "UTIL_SHARE"
            deeplinkModel.paramOne = links.moreAppsText
            DeeplinkNavigator.openDeeplink(this, deeplinkModel)
        } else {
            shareSheet = BottomSheetDialog(this)
            val view = this.layoutInflater.inflate(R.layout.layout_bottom_sheet_share_course_new, null)
            val tvCopyLink = view.findViewById<TextView>(R.id.tv_copy_link)!!
            val tvCourseUrl = view.findViewById<TextView>(R.id.tv_share_url_text)!!
            val ivClosePopup = view.findViewById<ImageView>(R.id.iv_close_share)!!

            tvCourseUrl.text = links.copyUrl
            // Copies the course URL from the same links object that fills the text above, so the
            // copied text matches what is shown.
            tvCopyLink.setOnClickListener {
                FileUtils.copyToClipboard(this, links.copyUrl)
                showToast(getString(R.string.copied_to_clipboard))
            }

            val rvShareIcons = view.findViewById<RecyclerView>(R.id.rv_share_icons)!!
            val layoutManager = FlexboxLayoutManager(this)
            layoutManager.justifyContent = 4
            layoutManager.alignItems = 0
            layoutManager.flexDirection = 0
            layoutManager.flexWrap = 1
            rvShareIcons?.layoutManager = layoutManager
            // The adapter calls back into onShareLinkClicked for each tapped icon, because this
            // activity is passed as its listener.
            shareCourseAdapter = ShareCourseAdapter(this)
            rvShareIcons?.adapter = shareCourseAdapter
            links.links?.let { shareCourseAdapter.setData(it, links.moreAppsText) }
            ivClosePopup.setOnClickListener {
                shareSheet?.dismiss()
            }
            shareSheet?.setContentView(view)
            shareSheet?.show()
        }
    }

    override fun isPurchasedViaInstallment(): Boolean {
        return purchasedViaInstallment
    }

    override fun isInstallmentAlertActive(): Boolean {
        return installmentAlertActive
    }

    /**
     * Called from onOverviewLoaded each time, so the sheet is rebuilt against the latest overview.
     * Visibility, texts and most listeners are applied in the show listener below, using metaData
     * as it is when the sheet opens.
     */
    private fun setupActionsSheet() {
        actionsSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)
        val editCourse = view.findViewById<TextView>(R.id.tv_option_1)!!
        val editPermissions = view.findViewById<TextView>(R.id.tv_option_2)!!
        val publishCourse = view.findViewById<TextView>(R.id.tv_option_3)!!
        val deleteCourse = view.findViewById<TextView>(R.id.tv_option_4)!!
        val markFeatured = view.findViewById<TextView>(R.id.tv_option_5)!!
        val tncCourse = view.findViewById<TextView>(R.id.tv_option_6)!!
        val shareCourse = view.findViewById<TextView>(R.id.tv_option_7)!!
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)!!
        editCourse.apply {
            text = getText(R.string.label_course_edit)
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_course, 0, 0, 0)
            // Logs the edit click with the course id, the name when known, the sticky coupon flag
            // and the screen name, then dismisses the sheet before opening the editor.
            setOnClickListener {
                val attr = hashMapOf<String, Any>("course_id" to courseId)
                courseName?.let { attr["course_name"] = it }
                attr["has_coupon"] = hasCoupon
                attr["screen_name"] = "course"
                EventLogger.logEvent("course_edit_click", attr, this@OnlineBatchDetailActivity)
                actionsSheet?.dismiss()
                openEditCourse()
            }
        }
        // permissions
        overViewModel?.overViewCourseModel?.createdBy?.sharedPermissions?.let { sharedPermisions ->
            editPermissions?.apply {
                text = getText(R.string.edit_permissions)
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_permission, 0, 0, 0)
                setOnClickListener {
                    actionsSheet?.dismiss()
                    if (sharedPermisions.isNotEmpty()) {
                        overViewModel?.overViewCourseModel?.details?.name?.let { it1 ->
                            val resellingIntent = CourseResellPermissionsActivity.createIntent(
                                this@OnlineBatchDetailActivity,
                                courseId,
                                it1,
                                "",
                                sharedPermisions,
                                1
                            )
                            if (resellingIntent != null) {
                                // onActivityResult matches request 12323 and sends the returned
                                // permissions list to the presenter.
                                startActivityForResult(resellingIntent, 12323)
                            }
                        }
                    }
                }
            }
        }
        // These are placeholder values. The show listener overwrites the publish text, icon and
        // click action from metaData.isPublished.
        publishCourse.text = getText(R.string.publish_course)
        publishCourse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unpublish_course, 0, 0, 0)
        deleteCourse.apply {
            text = getText(R.string.label_course_remove)
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new2, 0, 0, 0)
        }
        tncCourse.apply {
            text = getText(R.string.label_course_tnc)
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_secondary_new, 0, 0, 0)
            setOnClickListener {
                actionsSheet?.dismiss()
                if (StringUtils.isTextNotEmpty(metaData?.tncUrl)) {
                    startActivity(CommonWebViewActivity.createIntent(this@OnlineBatchDetailActivity, metaData?.tncUrl))
                }
            }
        }
        markFeatured.apply {
            text = getText(R.string.label_course_mark_featured)
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfeatured_course, 0, 0, 0)
            // This handler only dismisses the sheet. When metaData is present, the show listener
            // replaces it with the real feature toggle.
            setOnClickListener {
                actionsSheet?.dismiss()
            }
        }
        shareCourse.apply {
            text = context.getString(R.string.course_web_link)
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_new_gray, 0, 0, 0)
        }
        tvCancel.setOnClickListener {
            actionsSheet?.dismiss()
        }
        // Runs on every show. Each option is visible only when its metaData flag equals 1, and the
        // web-link and terms rows need non-empty strings. When metaData is null, all rows keep
        // their default visibility and the placeholder handlers.
        actionsSheet?.setOnShowListener {
            metaData?.let { data ->
                publishCourse.visibility = if (data.canPublishCourse == 1) View.VISIBLE else View.GONE
                editCourse.visibility = if (data.canEditCourse == 1) View.VISIBLE else View.GONE
                deleteCourse.visibility = if (data.canDeleteCourse == 1) View.VISIBLE else View.GONE
                markFeatured.visibility = if (data.canMarkAsFeatured == 1) View.VISIBLE else View.GONE
                editPermissions.visibility = if (data.canEditPermissions == 1) View.VISIBLE else View.GONE
                shareCourse.visibility = if (!TextUtils.isEmpty(data.singlePaymentLink)) View.VISIBLE else View.GONE
                tncCourse.visibility = if (!TextUtils.isEmpty(data.tncUrl)) View.VISIBLE else View.GONE
                if (data.isPublished == 1) {
                    publishCourse.text = getText(R.string.label_course_unpublish).toString()
                    publishCourse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unpublish_course, 0, 0, 0)
                } else {
                    publishCourse.text = getText(R.string.publish_course).toString()
                    publishCourse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_publish_course, 0, 0, 0)
                }
                // Logs publish or unpublish as soon as the option is tapped. The status change
                // itself waits for the confirm dialog, whose positive button calls
                // updateCourseStatus with 0 or 1.
                publishCourse.setOnClickListener {
                    val attr = hashMapOf<String, Any>("course_id" to courseId)
                    attr["course_name"] = courseName.toString()
                    attr["has_coupon"] = hasCoupon
                    attr["screen_name"] = "course"
                    actionsSheet?.dismiss()
                    if (data.isPublished == 1) {
                        EventLogger.logEvent("course_unpublished", attr, this)
                        val title = publishCourse.context.getString(R.string.unpublish_confirmation)
                        val message = String.format(
                            getString(R.string.you_are_about_to_unpublish),
                            overViewModel?.overViewCourseModel?.details?.name?.let { it1 -> it1 })
                        val positiveBtnText = publishCourse.context.getString(R.string.unpublish_caps)
                        val publishConfirmListener = UnpublishConfirmListener()
                        ConfirmDialog(
                            this,
                            2,
                            R.drawable.ic_unpublish_dialog,
                            title,
                            message,
                            positiveBtnText,
                            publishConfirmListener
                        ).show()
                    } else {
                        EventLogger.logEvent("course_published", attr, this)
                        val title = publishCourse.context.getString(R.string.publish_confirmation)
                        val message = String.format(
                            getString(R.string.you_are_about_to_publish),
                            overViewModel?.overViewCourseModel?.details?.name?.let { it1 -> it1 })
                        val positiveBtnText = publishCourse.context.getString(R.string.publish_caps)
                        val publishConfirmListener = PublishConfirmListener()
                        ConfirmDialog(
                            this,
                            2,
                            R.drawable.ic_publish_dialog,
                            title,
                            message,
                            positiveBtnText,
                            publishConfirmListener
                        ).show()
                    }
                }
                if (data.isFeatured == 1) {
                    markFeatured.text = getText(R.string.label_course_unmark_featured).toString()
                    markFeatured.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfeatured_course, 0, 0, 0)
                } else
                {
                    markFeatured.text = getText(R.string.label_course_mark_featured).toString()
                    markFeatured.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_featured_course, 0, 0, 0)
                }
                markFeatured.setOnClickListener {
                    val attr = hashMapOf<String, Any>("course_id" to courseId)
                    attr["course_name"] = courseName.toString()
                    attr["has_coupon"] = hasCoupon
                    attr["screen_name"] = "course"
                    // Uses the row's current label to decide which event name to log. The label
                    // was set from isFeatured when the sheet opened.
                    if (markFeatured.text == getText(R.string.label_course_unmark_featured).toString()) {
                        EventLogger.logEvent("course_unmarked_as_featured", attr, this)
                    } else
                    {
                        EventLogger.logEvent("course_marked_as_featured", attr, this)
                    }
                    actionsSheet?.dismiss()
                    // Sends the opposite featured value: isFeatured 1 sends 0, and isFeatured 0
                    // sends 1.
                    presenter.updateFeatured(courseId, 1 - data.isFeatured)
                }

                // Deletion also goes through a confirm dialog. Its RemoveConfirmListener calls
                // presenter.removeCourse, and the presenter's onCourseDeleted then closes the
                // screen.
                deleteCourse.setOnClickListener {
                    actionsSheet?.dismiss()
                    val title = deleteCourse.context.getString(R.string.remove_confirmation)
                    val message = String.format(getString(R.string.you_are_about_to_remove), overViewModel?.overViewCourseModel?.details?.name?.let { it })
                    val positiveBtnText = deleteCourse.context.getString(R.string.remove_caps)
                    val removeConfirmListener = RemoveConfirmListener()
                    ConfirmDialog(this, 2, R.drawable.ic_delete_dialog, title, message, positiveBtnText, removeConfirmListener).show()
                }
                shareCourse.apply {
                    text = context.getString(R.string.course_web_link)
                    setOnClickListener {
                        val attr = hashMapOf<String, Any>("course_id" to courseId)
                        attr["course_name"] = courseName.toString()
                        attr["screen_name"] = "course"
                        EventLogger.logEvent("course_single_payment_share_click", attr, this@OnlineBatchDetailActivity)
                        // Without a single payment link, the click is only logged and no share
                        // opens.
                        data.singlePaymentLink?.let {
                            val deeplinkModel = DeeplinkModel()
                            deeplinkModel.screen = "UTIL_SHARE"
                            deeplinkModel.paramOne = it
                            DeeplinkNavigator.openDeeplink(this@OnlineBatchDetailActivity, deeplinkModel)
                        }
                    }
                }
            }
        }
        actionsSheet?.setContentView(view)
    }

    /**
     * A null title leaves the current toolbar title, which setupToolbar set from the course name.
     */
    override fun setToolbarTitle(title: String?) {
        if (title != null) {
            supportActionBar?.title = title
        }
    }

    /**
     * Opens one content item with request 6008. A RESULT_OK result is treated as a completed
     * purchase, and any other result makes the content tab refresh.
     */
    override fun openContent(contentCourseId: Int, model: ContentBaseModel?, amount: Long, title: String) {
        startActivityForResult(
            Intent(this, ContentActivity::class.java)
                .putExtra("PARAM_IS_DETAIL_VIEW", true)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PURCHASED_VIA_INSTALLMENT", purchasedViaInstallment)
                .putExtra("PARAM_TITLE", title)
                .putExtra("PARAM_CONTENT_MODEL", model)
                .putExtra("PARAM_COURSE_ID", contentCourseId),
            6008
        )
    }

    /**
     * Copies key and name into the existing selectedState object instead of replacing it. A null
     * argument leaves the previous choice in place.
     */
    override fun setSelectedState(states: GetOverviewModel.States?) {
        if (states != null) {
            selectedState.key = states.key
            selectedState.name = states.name
        }
    }

    /**
     * The models must be stored before anything else here, because the success UI,
     * setupActionsSheet, setupStateSheet, the share check and the installment handling all read
     * them. Any installment sheet left from the previous load is dismissed first.
     */
    override fun onOverviewLoaded(
        data: GetOverviewModel.MetaData,
        overviewModel: GetOverviewModel.OverViewModel
    ) {
        installmentSheet?.dismiss()
        metaData = data
        overViewModel = overviewModel

        courseName = overviewModel.overViewCourseModel?.details?.name

        // Shows the purchase success UI on the first load of a screen relaunched after payment,
        // then clears the flag so later refreshes skip it.
        if (openedAsPurchased) {
            openedAsPurchased = false
            handleInstallmentSuccess(courseName)
        }

        setupActionsSheet()
        setupStateSheet()

        if (isEnabled(metaData?.isMoreOptionEnabled)) {
            binding.moreOptions.visibility = View.VISIBLE
        } else {
            binding.moreOptions.visibility = View.GONE
        }

        // Either the presenter flag or the launch extra can open the share sheet, but only when
        // the overview allows share objects. Only the presenter flag is reset afterwards.
        if (isEnabled(shareFlag) || showShareOnLoad) {
            val metadata = overviewModel.overViewCourseModel?.metadata
            if (isEnabled(metadata?.toShowShareObjects)) {
                overviewModel.overViewCourseModel?.socialLinks?.let { links ->
                    showShareSheet(links)
                }
                if (isEnabled(shareFlag)) {
                    shareFlag = AppConstants.YesNo.NO.value
                }
            }
        }
        // Only a non-null value updates the field, so an overview without this data keeps the
        // previous answer.
        overviewModel.overViewCourseModel?.installments?.purchasedViaInstallment?.let {
            purchasedViaInstallment = isEnabled(it)
        }
        handleInstallmentAlertOnLoad()

        // purchaseStatus is refreshed on every load, but COURSE_OVERVIEW is sent only once because
        // purchaseEventSent then stays true.
        purchaseStatus = metaData?.isPurchased
        if (!purchaseEventSent) {
            presenter.trackEvent(
                AnalyticsEvent.COURSE_OVERVIEW.eventId,
                courseId,
                purchaseStatus,
                null,
                null,
                null,
                null,
                lastFunnelAction
            )
            this.purchaseEventSent = true
        }
    }

    override fun showProgressDialog() {
        progressDialog = FileUtils.showProgressDialog(this)
    }

    /**
     * Ignored when the installment alert state is 3 or when the course was not bought via
     * installments. Otherwise the amount is stored and the buy-now flow runs in installment mode,
     * so order creation can use it instead of courseAmount.
     */
    override fun onInstallmentAmount(amount: Long) {
        val installmentAlertState = overViewModel?.overViewCourseModel?.installments?.installmentAlertState
        if (installmentAlertState != 3) {
            if (isEnabled(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment)) {
                installmentAmount = amount
                onBuyNowClick(null, true)
            }
        }
    }

    /**
     * With a payload from gateway id 2, the redirect URL opens in a UTIL_WEBVIEW deeplink with
     * paramTwo "0". A missing payload, or any other gateway id, falls back to openOnlinePayment.
     * CART_ADD is tracked in every case.
     */
    override fun onSignedPayload(signedPayload: SignedPayloadData?) {
        if (signedPayload?.payload != null) {
            if (signedPayload.gatewayId == 2) {
                val deeplinkModel = DeeplinkModel()
                deeplinkModel.screen = "UTIL_WEBVIEW"
                deeplinkModel.paramOne = signedPayload.payload.redirect_url
                deeplinkModel.paramTwo = "0"
                DeeplinkNavigator.openDeeplink(this,
                    deeplinkModel, presenter.paymentGateway.type)
            } else
                openOnlinePayment()
        } else
            openOnlinePayment()
        presenter.trackEvent(
            AnalyticsEvent.CART_ADD.eventId,
            courseId,
            purchaseStatus,
            null,
            null,
            null,
            null,
            null
        )
    }

    override fun setInstallmentSheetShown(isShown: Boolean) {
        installmentSheetShown = isShown
    }

    /**
     * Request 1875. A RESULT_OK result relaunches the screen through restartPurchaseFlow so the
     * edited course loads fresh.
     */
    override fun openEditCourse() {
        startActivityForResult(
            EditCourseActivity.createIntent(this, courseId,
                isEnabled(overViewModel?.overViewCourseModel?.metadata?.isReselling),
                isEnabled(overViewModel?.overViewCourseModel?.metadata?.isShareable)),
            1875
        )
    }

    /**
     * All three values are stored before proceedToPayment runs, because openOnlinePayment later
     * reads them from the fields.
     */
    override fun setOrderDetails(orderId: String?, gatewayOrderId: String?, timeout: Int?) {
        this.orderId = orderId
        this.gatewayOrderId = gatewayOrderId
        this.timeout = timeout
        proceedToPayment()
    }

    /**
     * The positive button publishes the course (status 1) and then logs an event. A course id of
     * -1 is left out of that event. Category names are joined with ", ", so A, B and C become "A,
     * B, C", and no categories gives an empty string. Logging errors are caught and reported
     * through FileUtils.
     */
    override fun showPublishDialog() {
        val title = getString(R.string.publish_confirmation)
        val message = String.format(getString(R.string.you_are_about_to_publish), courseName)
        val positiveBtnText = getString(R.string.publish_caps)
        val publishConfirmListener = object : ConfirmDialog.ConfirmDialogListener {
            override fun onPositiveClick(id: Int) {
                presenter.updateCourseStatus(courseId, 1)
                try {
                    val attr = hashMapOf<String, Any>()
                    overViewModel?.overViewCourseModel?.details?.name?.let { attr.put("course_name", it) }

                    if (courseId != -1)
                        attr.put("course_id", courseId)
                    attr.put("screen_name", "home")
                    var categoryName = ""
                    overViewModel?.overViewCourseModel?.categories?.let { categories ->
                        categories.forEachIndexed { index, category ->
                            categoryName += if (index != categories.size - 1) "${category.name}, " else category.name
                        }
                    }
                    attr.put("category_name", categoryName)
                    EventLogger.logEvent("content_market_course_published", attr, this@OnlineBatchDetailActivity)
                } catch (ex: Exception) {
                    FileUtils.logError(ex)
                }
            }

            override fun onNegativeClick(id: Int) {}
        }
        ConfirmDialog(
            this,
            2,
            R.drawable.ic_publish_dialog,
            title,
            message,
            positiveBtnText,
            publishConfirmListener
        ).show()
    }

    /**
     * Keeps the settings only when the list has tabs, then sorts them by ascending order (orders
     * 3, 1, 2 become 1, 2, 3). A null order throws inside the comparator after the settings were
     * already assigned. The exception is caught, and setupUi rebuilds the screen in any case.
     */
    override fun onBatchTabsUpdated(batchTabsSettings: BatchTabsOrderSettings) {
        try {
            if (batchTabsSettings.data.tabs.size > 0) {
                this.batchTabsSettings = batchTabsSettings
                this.batchTabsSettings!!.data.tabs.sortWith(Comparator { first, second -> first.order!! - second.order!! })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setupUi()
    }

    /**
     * Answers fetchCourseTabs from onCreate. It keeps the same rules as onBatchTabsUpdated. The
     * pager is first built here, so no tabs exist until this callback arrives.
     */
    override fun onBatchTabsFetched(batchTabsSettings: BatchTabsOrderSettings) {
        try {
            if (batchTabsSettings.data.tabs.size > 0) {
                this.batchTabsSettings = batchTabsSettings
                this.batchTabsSettings!!.data.tabs.sortWith(Comparator { first, second -> first.order!! - second.order!! })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setupUi()
    }

    /**
     * Puts the installment amount back to -1 so later orders fall back to courseAmount. At alert
     * state 3, the active installment id is also sent to the presenter as an Int.
     */
    override fun onInstallmentReset() {
        installmentAmount = -1L
        val installmentAlertState = overViewModel?.overViewCourseModel?.installments?.installmentAlertState
        if (installmentAlertState == 3) {
            overViewModel?.overViewCourseModel?.installments?.activeInstallmentId?.let {
                presenter.updateInstallmentStatus(courseId, it.toInt())
            }
        }
    }

    /**
     * Injection must come before attachView, and both must happen before any presenter call in
     * onCreate.
     */
    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * Builds the sheet only when the overview has a states list, so showStateSheet stays a no-op
     * without one. Picking a row replaces selectedState and pushes it to the overview fragment.
     */
    private fun setupStateSheet() {
        overViewModel?.overViewCourseModel?.states?.let {
            val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
            statePickerSheet = BottomSheetDialog(this)
            val rvCountrySelector = view.findViewById<RecyclerView>(R.id.rv_country)!!
            val ivClose = view.findViewById<ImageView>(R.id.iv_close)!!
            val btnDone = view.findViewById<Button>(R.id.btn_bottom)!!
            val setDefault = view.findViewById<CheckBox>(R.id.cb_set_def)!!
            val adapter = StateAdapter(it, it, selectedState, object :
                StateAdapter.OnStateSelectedListener {
                override fun onStateSelected(countryResponse: GetOverviewModel.States) {
                    selectedState = countryResponse
                    overviewFragment?.updateSelectedState(selectedState)
                }
            })
            setDefault.setOnCheckedChangeListener { _, isChecked ->
                setAsDefault = isChecked
            }
            // Done starts checkout only when the chosen state's name differs from the empty
            // string. In both cases the sheet closes, and without a state a toast asks the user to
            // pick one.
            btnDone.setOnClickListener {
                if (selectedState.name != "") {
                    // Reads the checkbox directly, so setAsDefault matches the box even if the
                    // change listener did not fire.
                    setAsDefault = setDefault.isChecked
                    startCheckout()
                    statePickerSheet?.dismiss()
                } else {
                    showToast(getString(R.string.select_your_state))
                    statePickerSheet?.dismiss()
                }
            }
            rvCountrySelector.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            rvCountrySelector.adapter = adapter
            ivClose.setOnClickListener {
                statePickerSheet?.dismiss()
            }
            statePickerSheet?.setContentView(view)
        }
    }

    /**
     * Kept until a verified payment resets it. Order creation, gateway calls and verifyPayment
     * read it.
     */
    override fun setRedemptionId(k: String?) {
        this.redemptionId = k

    }

    /**
     * Waits 1000 ms on the main looper before disabling swipe refresh and stopping its spinner.
     */
    override fun hideProgress() {
        Handler(Looper.getMainLooper()).postDelayed({
            binding.swipeRefresh.isEnabled = false
            if (binding.swipeRefresh.isRefreshing) binding.swipeRefresh.isRefreshing = false
        }, 1000L)
    }

    /**
     * Relaunches this screen with PARAM_COURSE_PURCHASED true and the installment success texts.
     * The new instance's first overview load then shows the success dialog or sheet. The purchase
     * event is tracked before this instance finishes.
     */
    override fun onPaymentComplete() {
        startActivity(
            Intent(this, OnlineBatchDetailActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_COURSE_PURCHASED", true)
                .putExtra(
                    "PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_HEADING",
                    purchasedHeading
                )
                .putExtra(
                    "PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_SUBTEXT",
                    purchasedSubText
                )
                .putExtra(
                    "PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_BUTTON",
                    purchasedButtonText
                )
        )
        trackCourseEvent("course_purchased", hasCoupon)
        finish()
    }

    /**
     * setupUi calls this each time tab settings arrive. Every tab asks the fragment manager for an
     * existing fragment at its pager position before creating a new one. The overview is added
     * first, so it always takes position 0.
     */
    private fun setupViewPager() {
        batchDetailsPagerAdapter =
            BatchDetailsPagerAdapter(supportFragmentManager)
        overviewFragment = BatchDetailsPagerAdapter.findFragment(
            supportFragmentManager,
            binding.viewPager.id,
            batchDetailsPagerAdapter?.getPositionByName(getString(R.string.view_pager_batch_details_overview)) ?: 0
        ) as? CourseOverviewFragment
        if (overviewFragment == null) {
            overviewFragment = CourseOverviewFragment.newInstance(courseId, openedAsPurchased, intent.getStringExtra("PARAM_COURSE_NAME"))
        }
        batchDetailsPagerAdapter?.addFragment(
            overviewFragment,
            getString(R.string.view_pager_batch_details_overview)
        )

        // Tabs are added in sorted order. A tab is skipped only when isActive is 0, because null
        // counts as active. Unknown tab ids add nothing.
        batchTabsSettings?.let {
            if (it.data.tabs.size > 0) {
                for (tab in it.data.tabs) {
                    if (tab.isActive == null || tab.isActive != 0) {
                        when (tab.tabId) {
                            AppConstants.TabType.ANNOUNCEMENTS.value -> this.addAnnouncementsTab(tab.label)
                            AppConstants.TabType.CONTENT.value -> this.addContentTab(tab.label)
                            AppConstants.TabType.LIVE.value -> this.addLiveTab(tab.label)
                            AppConstants.TabType.STUDENTS.value -> this.addStudentsTab(tab.label)
                            AppConstants.TabType.UPDATES.value -> this.addUpdatesTab(tab.label)
                        }
                    }
                }
            }
        }
        binding.viewPager.adapter = batchDetailsPagerAdapter
        // The page limit equals the page count, so every tab's fragment stays alive while
        // switching pages.
        binding.viewPager.offscreenPageLimit = batchDetailsPagerAdapter!!.count
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            /**
             * This method will be invoked when a new page becomes selected. Animation is not
             * necessarily complete.
             *
             * @param position Position index of the new selected page.
             */
            override fun onPageSelected(position: Int) {
                // Owned courses log viewed_course_content on every page change. Failures in that
                // call are caught so the page logic below still runs.
                try {
                    if (presenter.isOwnCourse) {
                        trackCourseEvent("viewed_course_content", false)
                    }
                } catch (ex: Exception) {
                }
                // A fragment that is attached but has no data yet gets onRetry, so a tab loads on
                // its first selection. Selecting the content tab also logs two analytics events
                // and tells the fragment it was selected.
                val fragmentToShow = batchDetailsPagerAdapter?.getItem(position) as? BaseFragment
                if (fragmentToShow != null && fragmentToShow.isAdded) {
                    if (!fragmentToShow.isDataLoaded) {
                        fragmentToShow.onRetry()
                    }

                    if (fragmentToShow is ContentFragment) {
                        EventLogger.logEvent("course_content_tab_click", hashMapOf<String, Any>("course_id" to courseId), this@OnlineBatchDetailActivity)
                        fragmentToShow.onTabSelected()
                        presenter.trackEvent(
                            AnalyticsEvent.CONTENT_LIST.eventId,
                            this@OnlineBatchDetailActivity.courseId,
                            purchaseStatus,
                            folderId,
                            null,
                            null,
                            null,
                            null
                        )
                    }
                }
                assignmentsTabSelected = fragmentToShow is AssignmentsFragment
            }

            /**
             * This method will be invoked when the current page is scrolled, either as part
             * of a programmatically initiated smooth scroll or a user initiated touch scroll.
             *
             * @param position             Position index of the first page currently being displayed.
             *                             Page position+1 will be visible if positionOffset is nonzero.
             * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
             * @param positionOffsetPixels Value in pixels indicating the offset from position.
             */
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            /**
             * Called when the scroll state changes. Useful for discovering when the user
             * begins dragging, when a fake drag is started, when the pager is automatically
             * settling to the current page, or when it is fully stopped/idle.
             *
             * @param state The new scroll state.
             * @see ViewPager.SCROLL_STATE_IDLE
             *
             * @see ViewPager.SCROLL_STATE_DRAGGING
             *
             * @see ViewPager.SCROLL_STATE_SETTLING
             */
            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        // Maps the singular tab names student, update and announcement to plural forms, then
        // uppercases with Locale.ROOT before looking them up. For example, "student" becomes
        // "STUDENTS". An unknown name returns -1 and leaves the current page unchanged.
        if (!TextUtils.isEmpty(intent.getStringExtra("PARAM_TAB"))) {
            val tabName = when (val tab = intent.getStringExtra("PARAM_TAB")) {
                "student" -> "students"
                "update" -> "updates"
                "announcement" -> "announcements"
                else -> tab
            }

            if (tabName != null) {
                if (batchDetailsPagerAdapter?.getPositionByName(tabName.uppercase(Locale.ROOT)) != -1)
                    binding.viewPager.currentItem = batchDetailsPagerAdapter?.getPositionByName(tabName.uppercase(Locale.ROOT)) ?: 0
            }
        }

        // When the pager is built before the overview loads, metaData is still null, so the button
        // stays hidden until onOverviewLoaded shows it.
        if (metaData?.isMoreOptionEnabled == 1) {
            binding.moreOptions.visibility = View.VISIBLE
        } else {
            binding.moreOptions.visibility = View.GONE
        }

        // Uses the social share sheet when the overview allows share objects, otherwise the
        // simpler course share sheet.
        binding.shareButton.setOnClickListener {
            EventLogger.logEvent("course_share_click", hashMapOf<String, Any>("course_id" to courseId, "course_Name" to courseName.toString()), this@OnlineBatchDetailActivity)
            if (isEnabled(overViewModel?.overViewCourseModel?.metadata?.toShowShareObjects)) {
                overViewModel?.overViewCourseModel?.socialLinks?.let { links ->
                    showShareSheet(links)
                }
            } else {
                showCourseShareSheet()
            }
        }
        // Checks the flag again on tap, so a later overview that disables more options also stops
        // the sheet from opening.
        binding.moreOptions.setOnClickListener {
            if (metaData?.isMoreOptionEnabled == 1) {
                actionsSheet?.show()
            }
        }
    }

    /**
     * The dialog is dismissed only when it is showing. Errors during dismissal are logged, and the
     * reference is cleared on every path.
     */
    override fun dismissProgressDialog() {
        if (progressDialog?.isShowing == true)
            try {
                progressDialog?.dismiss()
            } catch (e: Exception) {
                AppLogger.log("Progress Dialog", e.message)
            } finally {
                progressDialog = null
            }
        progressDialog = null
    }

    /**
     * Expands the sheet fully when it opens. Does nothing until an overview with states has
     * created the sheet.
     */
    override fun showStateSheet() {
        statePickerSheet?.setOnShowListener { dialog ->
            val bottomSheet = (dialog as? BottomSheetDialog)?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet) else null
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
        statePickerSheet?.show()
    }

    /**
     * Opens a folder with the same request code 6008 as openContent, so the same payment-complete
     * or refresh handling applies.
     */
    override fun openFolder(folderId: Int, amount: Long, contentCourseId: Int, title: String) {
        startActivityForResult(
            Intent(this, ContentActivity::class.java)
                .putExtra("PARAM_FOLDER_ID", folderId)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PURCHASED_VIA_INSTALLMENT", purchasedViaInstallment)
                .putExtra("PARAM_TITLE", title)
                .putExtra("PARAM_COURSE_ID", contentCourseId),
            6008
        )
    }

    override fun onShareClicked(links: GetOverviewModel.SocialLinks?) {
        EventLogger.logEvent("course_share_click", hashMapOf<String, Any>("course_id" to courseId), this@OnlineBatchDetailActivity)
        showShareSheet(links)
    }

    /**
     * Unlike the load-time check, this path ignores installmentAlertEnabled.
     */
    override fun showInstallmentAlert() {
        showInstallmentAlertOnLoad()
    }

    /**
     * The title comes from courseName. It holds the launch extra until an overview load replaces
     * it, and an empty name gives an empty title.
     */
    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (!TextUtils.isEmpty(courseName)) supportActionBar?.title = courseName
        else supportActionBar?.title = ""
    }

    /**
     * Posts CourseDeletedEvent on the application's primary bus before logging and finishing, so
     * other screens can react to the removal.
     */
    override fun onCourseDeleted() {
        (application as ValmeraApplication).primaryBus.post(CourseDeletedEvent())
        EventLogger.logEvent("course_deleted", hashMapOf<String, Any>("course_id" to courseId, "course_name" to courseName.toString(), "screen_name" to "course"), this@OnlineBatchDetailActivity)
        finish()
    }

    private fun setupUi() {
        setupToolbar()
        setupViewPager()
    }

    override fun setRecommendBundleEnabled(isEnabled: Boolean) {
        this.recommendBundleEnabled = isEnabled
    }

    /**
     * Shows the sheet for any alert state other than 0 and 3, provided the overview carries an
     * alert. For example, state 2 shows it, while state 3 waits for the back-press path.
     */
    private fun showInstallmentAlertOnLoad() {
        val installmentAlertState = overViewModel?.overViewCourseModel?.installments?.installmentAlertState

        if (installmentAlertState != 0 && installmentAlertState != 3) {
            overViewModel?.overViewCourseModel?.installments?.installmentAlert?.let { alert ->
                installmentSheet = PaymentInstallmentBottomSheet.newInstance(alert, this)
                installmentSheet?.show(supportFragmentManager, "PaymentInstallmentBottomSheet")
            }
        }
    }

    /**
     * State 2 with an alert marks the alert active. This method only ever sets that flag, never
     * clears it. The sheet then opens under the same state rules as showInstallmentAlertOnLoad,
     * but only while installmentAlertEnabled is true.
     */
    private fun handleInstallmentAlertOnLoad() {
        val installments = overViewModel?.overViewCourseModel?.installments
        val installmentAlertState = installments?.installmentAlertState

        // Kotlin's smart cast lets installments be used without ?. here, because a state equal to
        // 2 implies installments is not null.
        if (installmentAlertState == 2 && installments.installmentAlert != null) {
            installmentAlertActive = true
        }
        if (installmentAlertEnabled) {
            if (installmentAlertState != 0 && installmentAlertState != 3) {
                installments?.installmentAlert?.let { alert ->
                    installmentSheet = PaymentInstallmentBottomSheet.newInstance(alert, this)
                    installmentSheet?.show(supportFragmentManager, "PaymentInstallmentBottomSheet")
                }
            }
        }
    }

    /**
     * Both heading and subtext must be present for the dialog. Otherwise the success sheet is
     * shown with the course name.
     */
    private fun handleInstallmentSuccess(name: String?) {
        if (purchasedHeading != null && purchasedSubText != null)
            showPaymentSuccessDialog()
        else
            showPaymentSuccessSheet(name)
    }

    /**
     * A fresh sheet is built per call and opened fully expanded. Both actions hand off to the
     * overview fragment, which does the actual sharing.
     */
    private fun showCourseShareSheet() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val view =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_share_course, null)
        val tvCourseName = view.findViewById<TextView>(R.id.tv_course_name)!!
        val tvCourseImage = view.findViewById<ImageView>(R.id.ic_course_image)!!
        val tvShareWhatsapp =
            view.findViewById<TextView>(R.id.tv_share_whatsapp)!!
        val tvCopyLink = view.findViewById<TextView>(R.id.tv_copy_link)!!
        val llShareWhatsapp =
            view.findViewById<LinearLayout>(R.id.ll_share_whatsapp)!!
        val llCopyLink = view.findViewById<LinearLayout>(R.id.ll_copy_link)!!
        tvShareWhatsapp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_whatsapp_outline, 0, 0, 0)
        tvCopyLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_copy_link, 0, 0, 0)
        tvCourseName.text = overViewModel?.overViewCourseModel?.details?.name
        ImageLoader.load(
            tvCourseImage,
            overViewModel?.overViewCourseModel?.details?.thumbnail,
            R.drawable.course_placeholder
        )
        llShareWhatsapp.setOnClickListener {
            overviewFragment?.shareCourse(overViewModel?.overViewCourseModel?.details?.name)
            bottomSheetDialog.dismiss()
        }
        llCopyLink.setOnClickListener {
            overviewFragment?.shareCourseLink()
            bottomSheetDialog.dismiss()
        }
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.setOnShowListener {
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            val behavior = if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet) else null
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
        bottomSheetDialog.show()
    }

    /**
     * The existing-fragment lookup uses the position for this label, taken before the fragment is
     * added. The new fragment is created for this course.
     */
    private fun addAnnouncementsTab(label: String?) {
        batchDetailsPagerAdapter?.let {
            announcementFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id, it.getPositionByName(label)
            ) as? AnnouncementHistoryFragment
            if (announcementFragment == null) {
                announcementFragment = AnnouncementHistoryFragment.newInstance(true, courseId)
            }

            it.addFragment(announcementFragment, label)
        }
    }

    /**
     * Dispatches on request code. The order of the 6008 and 6009 branches matters, because the
     * RESULT_OK cases are checked before the generic ones for the same code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 765 comes from onNoticeClicked. Result 767 tells the announcement fragment that
        // the notice was updated, and 768 that it was removed.
        if (requestCode == 765) {
            if (resultCode == 767) {
                data!!.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                announcementFragment?.onNoticeUpdated()
            } else if (resultCode == 768) {
                data!!.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                announcementFragment?.onNoticeRemoved()
            }
        } else if (requestCode == 12323) {
            // Sends the returned permissions to the presenter only when the list is non-empty.
            if (resultCode == RESULT_OK && data != null) {
                val permissions = data.getParcelableArrayListExtra<Parcelable>("PARAM_PERMISSIONS_LIST")
                if (!permissions.isNullOrEmpty()) {
                    presenter.updateResellPermissions(courseId, data.getParcelableArrayListExtra("PARAM_PERMISSIONS_LIST")!!)
                }
            }
        } else if (requestCode == 69) {
            // Result 70 marks this screen RESULT_OK, opens login and finishes.
            if (resultCode == 70) {
                setResult(RESULT_OK)
                startActivity(LoginLandingActivity.loginIntent(this))
                finish()
            }
        } else if (requestCode == 6008 && resultCode == RESULT_OK) {
            onPaymentComplete()
        } else if (requestCode == 6008) {
            contentFragment?.refreshContent()
        } else if (requestCode == 1875 && resultCode == RESULT_OK) {
            restartPurchaseFlow()
        } else if (requestCode == 6009 && resultCode == RESULT_OK) {
            val paidInstallmentNumbers = overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers
            val installmentId = overViewModel?.overViewCourseModel?.installments?.installmentId
            presenter.verifyPayment(
                data?.getStringExtra("PARAM_ID") ?: "",
                data?.getStringExtra("PARAM_RAZORPAY_ID") ?: "",
                data?.getLongExtra("PARAM_AMOUNT", 0L) ?: 0L,
                setAsDefault,
                selectedState.name,
                selectedState.key,
                couponId,
                redemptionId,
                couponCode,
                installmentId,
                paidInstallmentNumbers
            )
            presenter.trackEvent(
                AnalyticsEvent.SUBSCRIBE_COURSE.eventId,
                courseId,
                purchaseStatus,
                null,
                null,
                null,
                data?.getStringExtra("PARAM_RAZORPAY_ID"),
                null
            )
            orderId = null
            couponId = 0
            redemptionId = null
            couponCode = null
            recommendBundleEnabled = false
        } else if (requestCode == 3842 && resultCode == RESULT_OK) {
            onPaymentComplete()
        } else if (requestCode == 6009 && resultCode == RESULT_CANCELED) {
            presenter.trackEvent(
                AnalyticsEvent.PAYMENT_FAILED.eventId,
                courseId,
                purchaseStatus,
                null,
                null,
                null,
                null,
                null
            )
            presenter.getDataManager().setFailedPaymentCourseId(courseId)
        }
    }

    /**
     * On the overview page, the back press is logged first, and errors in building that event are
     * caught. At the task root, login opens instead of leaving the app. At installment alert state
     * 3, the installment sheet appears instead of going back until the presenter reports it shown.
     */
    override fun onBackPressed() {
        if (binding.viewPager.currentItem == 0) {
            try {
                val attr = hashMapOf<String, Any>()
                attr["course_id"] = courseId
                orderId?.let { attr["order_id"] = it }
                attr["course_name"] = courseName.toString()
                overViewModel?.overViewCourseModel?.metadata?.let { metadata ->
                    metadata.price?.let { attr["course_price"] = it.toFloat() }
                    attr["has_coupon"] = isEnabled(metadata.hasCoupon)
                    attr["has_viewed"] = isEnabled(metadata.hasViewed)
                }
                getCourseStatus()?.let { attr["course_status"] = it }
                // The payable amount is divided by 100, so 49900 is reported as 499.0, and a
                // missing amount is reported as 0.
                attr["final_amount"] = (overViewModel?.overViewCourseModel?.priceDetails?.totalPayableAmount ?: 0f).toFloat() / 100f
                attr["screen_name"] = "course"
                EventLogger.logEvent("course_overview_back_press", attr, this)
            } catch (e: Exception) {
            }
        }
        if (isTaskRoot) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
        } else {
            val installments = overViewModel?.overViewCourseModel?.installments
            if (installments?.installmentAlertState == 3 && !installmentSheetShown) {
                installments.installmentAlert?.let { alert ->
                    PaymentInstallmentBottomSheet.newInstance(alert, this)
                        .show(supportFragmentManager, "PaymentInstallmentBottomSheet")
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * The binding must be inflated before injection, because presenter callbacks touch binding.
     * The course id and the launch options are then read from the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnlineBatchDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        if (!intent.hasExtra("PARAM_COURSE_ID")) {
            showMessage(R.string.error_loading_please_try_again)
            finish()
        } else {
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            courseName = intent.getStringExtra("PARAM_COURSE_NAME")
            openedAsPurchased = intent.getBooleanExtra("PARAM_COURSE_PURCHASED", false)
            purchasedHeading = intent.getStringExtra("PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_HEADING")
            purchasedSubText = intent.getStringExtra("PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_SUBTEXT")
            purchasedButtonText = intent.getStringExtra("PARAM_COURSE_PURCHASED_VIA_INSTALLMENTS_BUTTON")
            showShareOnLoad = intent.getBooleanExtra("PARAM_COURSE_SHOW_SHARE", false)
            lastFunnelAction = intent.getStringExtra("LAST_FUNNEL_ACTION")
        }
        // The tab result arrives in onBatchTabsFetched, which builds the toolbar and pager, so the
        // screen has no pages until then.
        presenter.fetchCourseTabs(courseId)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            announcementReceiver,
            IntentFilter("announcement_broadcast_event")
        )
        // A deeplink passed in the launch intent opens right away, on top of this screen.
        val deeplinkModel = intent.getParcelableExtra<DeeplinkModel>("PARAM_DEEPLINK_MODEL")
        if (deeplinkModel != null) {
            DeeplinkNavigator.openDeeplink(this, deeplinkModel, null)
        }
        installmentSheet?.dismiss()
        clickedSource = intent?.getStringExtra("PARAM_CLICKED_SOURCE")
    }

    /**
     * Posts ScreenClosedEvent only when the data manager flag is set and isDisabled accepts
     * purchaseStatus. The announcement receiver is unregistered here, matching its registration in
     * onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isEnabled(presenter.getDataManager().getScreenCloseEventFlag()) && isDisabled(purchaseStatus)) {
            (application as ValmeraApplication).primaryBus.post(
                ScreenClosedEvent(OnlineBatchDetailActivity::class.java.name)
            )
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(announcementReceiver)
    }

    /**
     * The toolbar home button goes through onBackPressed, so it gets the same analytics, task-root
     * and installment handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (item.itemId == R.id.option_1) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(this).registerReceiver(
            refreshReceiver,
            IntentFilter("INTENT_FILTER_REFRESH_CONTENT")
        )
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver)
    }

    /**
     * Stores the cart's order id. Then it either opens the bundle recommendation screen (request
     * 3842) or picks a payment gateway from the cart.
     */
    override fun onCartCreated(cart: DataCart?) {
        orderId = cart?.orderId
        if (recommendBundleEnabled) {
            // The overview model is passed as a JSON string, so the bundle screen receives the
            // whole course data in one extra.
            val overviewJson = Gson().toJson(overViewModel?.overViewCourseModel)
            startActivityForResult(
                Intent(this, RecommendBundleCourseActivity::class.java)
                    .putExtra("COURSE_ID", courseId)
                    .putExtra("ORDER_ID", orderId)
                    .putExtra("PARAM_IS_COUPON_APPLIED", couponId)
                    .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                    .putExtra("PARAM_COUPON_CODE", couponCode)
                    .putExtra("PARAM_STATE", selectedState.name)
                    .putExtra("COURSE_OVERVIEW_MODEL", overviewJson),
                3842
            )
        } else {
            handleCartGateway(cart)
        }
    }

    /**
     * Besides adding the tab, this records the content tab's position so restoreSelectedTab can
     * return to it.
     */
    private fun addContentTab(label: String?) {
        batchDetailsPagerAdapter?.let {
            contentFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id, it.getPositionByName(label)
            ) as? ContentFragment
            if (contentFragment == null) {
                contentFragment = ContentFragment.newInstance(folderId, courseId)
            }

            it.addFragment(contentFragment, label)
            selectedTabIndex = it.getPositionByName(label)
        }
    }

    override fun isAssignmentsTabSelected(): Boolean {
        return assignmentsTabSelected
    }

    private fun addLiveTab(label: String?) {
        batchDetailsPagerAdapter?.let {
            liveFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id, it.getPositionByName(label)
            ) as? LiveFragment
            if (liveFragment == null) {
                liveFragment = LiveFragment.newInstance(courseId, AppConstants.CourseType.MULTIPLE_COURSE.value)
            }
            it.addFragment(liveFragment, label)
        }
    }

    /**
     * Retries the overview only when its fragment exists and has not loaded data yet.
     */
    override fun refreshOverviewIfIdle() {
        val of = overviewFragment
        if (of != null && !of.isDataLoaded) {
            of.onRetry()
        }
    }

    private fun addStudentsTab(label: String?) {
        batchDetailsPagerAdapter?.let {
            batchDetailsFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id, it.getPositionByName(label)
            ) as? BatchDetailsFragment

            if (batchDetailsFragment == null) {
                batchDetailsFragment = BatchDetailsFragment.newInstance(true, courseId, null)
            }

            it.addFragment(batchDetailsFragment, label)
        }
    }

    private fun addUpdatesTab(label: String?) {
        batchDetailsPagerAdapter?.let {
            courseFeaturesFragment = BatchDetailsPagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id, it.getPositionByName(label)
            ) as? CourseFeaturesFragment
            if (courseFeaturesFragment == null) {
                courseFeaturesFragment = CourseFeaturesFragment.newInstance(courseId, courseName ?: "")
            }
            it.addFragment(courseFeaturesFragment, label)
        }
    }

    /**
     * Relaunches without PARAM_COURSE_PURCHASED, so the new instance reads false and shows no
     * success UI.
     */
    override fun reloadCourse() {
        startActivity(Intent(this, OnlineBatchDetailActivity::class.java)
            .putExtra("PARAM_COURSE_NAME", courseName)
            .putExtra("PARAM_COURSE_ID", courseId))
        finish()
    }

    override fun setInstallmentAlertEnabled(isEnabled: Boolean) {
        this.installmentAlertEnabled = isEnabled
    }

    /**
     * Called from setOrderDetails. The bundle route passes the same coupon, state and order data
     * as onCartCreated. Otherwise the presenter starts payment with the latest installment numbers
     * copied from the overview.
     */
    private fun proceedToPayment() {
        if (recommendBundleEnabled) {
            val overviewJson = Gson().toJson(overViewModel?.overViewCourseModel)
            startActivityForResult(
                Intent(this, RecommendBundleCourseActivity::class.java)
                    .putExtra("COURSE_ID", courseId)
                    .putExtra("ORDER_ID", orderId)
                    .putExtra("PARAM_IS_COUPON_APPLIED", couponId)
                    .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                    .putExtra("PARAM_COUPON_CODE", couponCode)
                    .putExtra("PARAM_STATE", selectedState.name)
                    .putExtra("COURSE_OVERVIEW_MODEL", overviewJson),
                3842
            )
        } else {
            val installmentId = overViewModel?.overViewCourseModel?.installments?.installmentId ?: -1
            overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.installmentNumbers?.let {
                installmentNumbers = it
            }
            presenter.initiatePayment(courseId, redemptionId, courseAmount, couponCode, couponId, orderId, paymentGatewayId, installmentId, installmentNumbers)
        }
    }

    /**
     * A course bought via installments, with an installment id other than -1, gets a gateway order
     * using the installment amount when hasValue accepts it, with a null gateway id and the
     * installment data. All other cases use courseAmount and the stored gateway id.
     */
    override fun onGatewaysPayloadFetched(gatewaysPayloadResponse: GatewaysPayloadResponse) {
        val installments = overViewModel?.overViewCourseModel?.installments
        if (installments?.installmentId != -1 && isEnabled(installments?.purchasedViaInstallment)) {
            val amount = if (hasValue(installmentAmount)) installmentAmount else courseAmount
            presenter.createGatewayOrder(
                gatewaysPayloadResponse.data?.response?.defaultGatewayCode,
                courseId,
                redemptionId,
                amount,
                couponCode,
                couponId,
                null,
                selectedState.name,
                installments?.installmentId,
                installmentNumbers
            )
            return
        }
        presenter.createGatewayOrder(
            gatewaysPayloadResponse.data?.response?.defaultGatewayCode,
            courseId,
            redemptionId,
            courseAmount,
            couponCode,
            couponId,
            paymentGatewayId,
            selectedState.name
        )
    }

    /**
     * For tutors, only courses that are not their own get a status (IMPORTED or NON-IMPORTED), so
     * their own courses return null. For other users, missing metadata counts as 0 and gives NEW,
     * and only a purchased flag equal to YES gives PURCHASED.
     */
    private fun getCourseStatus(): String? {
        val metadata = overViewModel?.overViewCourseModel?.metadata
        var status: String? = null
        if (presenter.isTutor()) {
            if (metadata != null && metadata.isOwn == 0) {
                status = if (metadata.isReselling == AppConstants.YesNo.YES.value) "IMPORTED" else "NON-IMPORTED"
            }
        } else {
            status = if ((metadata?.isPurchased ?: 0) == AppConstants.YesNo.YES.value) "PURCHASED" else "NEW"
        }
        return status
    }

    /**
     * Request 765. The result codes from the preview screen decide whether the announcement list
     * treats the notice as updated or removed.
     */
    override fun onNoticeClicked(item: NoticeHistoryItem?) {
        startActivityForResult(
            Intent(this, AnnouncementPreviewActivity::class.java)
                .putExtra("param_notice_item", item)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_IS_ONLINE_COURSE", true),
            765
        )
    }

    override fun refreshOverviewFragment() {
        overviewFragment?.refreshPage()
    }

    /**
     * When the course is PMS-enabled and isDisabled accepts the organisation's international flag,
     * the gateway list is fetched and nothing else happens here. Otherwise an order is created: an
     * installment order with a null gateway id and the installment id, or a full order with
     * courseAmount.
     */
    private fun startCheckout() {
        if (isEnabled(overViewModel?.overViewCourseModel?.metadata?.isPmsEnabled)) {
            val org = presenter.organizationDetails
            if (isDisabled(org?.isInternational)) {
                presenter.getPaymentGateways(presenter.organizationDetails?.orgId, "online_course_payment")
                return
            }
        }
        val installments = overViewModel?.overViewCourseModel?.installments
        if (installments?.installmentId != -1 && isEnabled(installments?.purchasedViaInstallment)) {
            // hasValue decides between the installment amount from onInstallmentAmount and the
            // full course amount.
            val amount = if (hasValue(installmentAmount)) installmentAmount else courseAmount
            presenter.createOrder(courseId, redemptionId, amount, couponCode, couponId, null, overViewModel?.overViewCourseModel?.installments?.installmentId)
            return
        }
        presenter.createOrder(courseId, redemptionId, courseAmount, couponCode, couponId, paymentGatewayId)
    }

    /**
     * Every later order, gateway and payment call reads courseAmount as stored here.
     */
    override fun onAmountLong(amount: Long) {
        courseAmount = amount
    }

    /**
     * All analytics are built inside a try, so a failure while parsing the max coupon JSON is only
     * logged and does not stop checkout. Installment mode adds the purchase amount and uses a
     * separate event name.
     */
    override fun onBuyNowClick(screen: String?, isInstallment: Boolean) {
        try {
            val attr = hashMapOf<String, Any>()
            attr["course_id"] = courseId
            attr["course_name"] = courseName.toString()
            overViewModel?.overViewCourseModel?.metadata?.price?.let {
                attr["course_price"] = it.toFloat()
            }
            // courseAmount is divided by 100, so 49900 gives 499.0, and a null amount gives 0.
            attr["final_amount"] = (courseAmount?.toFloat() ?: 0f).div(100)
            getCourseStatus()?.let { attr["course_status"] = it }
            screen?.let { attr["screen_name"] = it }
            attr["has_coupon"] = hasCoupon
            couponCode?.let { attr["coupon_code"] = it }
            attr["has_viewed"] =
                isEnabled(overViewModel?.overViewCourseModel?.metadata?.hasViewed)
            attr["max_discount"] = Gson().fromJson(
                presenter.getDataManager().getMaxCouponJson(),
                CourseMaxCouponModel::class.java
            ).maxDiscount
            attr["TB_course"] =
                isEnabled(overViewModel?.overViewCourseModel?.metadata?.isTbTest)
            if (isInstallment) {
                overViewModel?.overViewCourseModel?.installments?.installmentPaymentData?.purchaseAmount?.let {
                    attr["amount"] = it.toLong()
                }
                EventLogger.logEvent("course_pay_via_installments_with_pending_amount", attr, this)
            } else {
                EventLogger.logEvent("course_buy_now_click", attr, this)
            }
        } catch (ex: Exception) {
            FileUtils.logError(ex)
        }
        // Checkout starts at once for international organisations, when a state name is already
        // chosen, or when isDefined accepts the gateway id. In every other case the state picker
        // opens first, and its Done button starts checkout.
        val org = presenter.organizationDetails
        if (isEnabled(org?.isInternational) || hasText(selectedState.name) || isDefined(paymentGatewayId))
        {
            startCheckout()
        } else
            showStateSheet()
    }

    /**
     * The stored index is used only when it still falls inside the pager's page count.
     */
    override fun restoreSelectedTab() {
        batchDetailsPagerAdapter?.let {
            if (selectedTabIndex != -1 && selectedTabIndex < it.count) {
                binding.viewPager.currentItem = selectedTabIndex
            }
        }
    }

    /**
     * For international organisations only the message is shown. Otherwise CART_ADD is tracked and
     * the payment screen opens with the order data stored earlier.
     */
    override fun onCheckoutStarted(message: String?) {
        if (isEnabled(presenter.organizationDetails?.isInternational)) {
            if (message != null) {
                showToast(message)
            }
        } else {
            presenter.trackEvent(
                AnalyticsEvent.CART_ADD.eventId,
                courseId,
                purchaseStatus,
                null,
                null,
                null,
                null,
                null
            )
            openOnlinePayment()
        }
    }

    /**
     * Gives 0 while no amount has been received.
     */
    override fun getAmount(): Long {
        return courseAmount ?: 0L
    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun setBatchActionsVisible(visible: Boolean) {
    }

    override fun onNoticeEdited() {
    }

    /**
     * Always reports true, so callers treat this screen as an online course host.
     */
    override fun isOnlineCourse(): Boolean {
        return true
    }

    override fun onContentChanged() {

    }

    override fun updateStudentCount(count: Int) {
    }

    override fun refreshBatch() {
    }

    /**
     * Confirming sends status 0 for the course.
     */
    inner class UnpublishConfirmListener :
        ConfirmDialog.ConfirmDialogListener {
        override fun onPositiveClick(id: Int) {
            presenter.updateCourseStatus(courseId, 0)
        }

        override fun onNegativeClick(id: Int) {
        }
    }

    /**
     * Confirming sends status 1 for the course.
     */
    inner class PublishConfirmListener :
        ConfirmDialog.ConfirmDialogListener {
        override fun onPositiveClick(id: Int) {
            presenter.updateCourseStatus(courseId, 1)
        }

        override fun onNegativeClick(id: Int) {
        }


    }

    /**
     * Confirming asks the presenter to remove the course. The screen closes only when
     * onCourseDeleted comes back.
     */
    inner class RemoveConfirmListener :
        ConfirmDialog.ConfirmDialogListener {
        override fun onPositiveClick(id: Int) {
            presenter.removeCourse(courseId)
        }

        override fun onNegativeClick(id: Int) {
        }
    }

    /**
     * Neither button of the payment success dialog starts any further action from this screen.
     */
    class PaymentSuccessListener : ConfirmDialog.ConfirmDialogListener {
        override fun onPositiveClick(id: Int) {
        }

        override fun onNegativeClick(id: Int) {
        }
    }

    /**
     * Each instance keeps its own binding, so when a new instance is started before the old one
     * finishes, as in reloadCourse or restartPurchaseFlow, a late callback in the older instance
     * touches only its own layout.
     */
    lateinit var binding: ActivityOnlineBatchDetailBinding

    companion object
}
