/*
 * A recharge screen where a user picks SMS, email or live-hour credits on up to three tabs, builds
 * a count with multiplier buttons and pays for it. onCreate routes the user away or, with
 * permission, attaches observers, reads the tab setup from intent extras and starts the fetches.
 * Each tab click loads that type's pricing into bindDetailsView, and the cost helpers turn the
 * selected count into cost, tax and a total stored in CommonRechargeViewModel. Payment goes
 * straight to an online pay screen or, when the organization has a wallet with a positive balance,
 * through a sheet backed by RechargeViewModel. Activity results, order status checks and wallet
 * payments feed back through LiveData observers that end by submitting the recharge or showing a
 * status sheet.
 */
package co.valmera.app.ui.tutor.commonrecharge

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.credit.HeaderData
import co.valmera.app.data.model.liveClasses.FetchLiveStreamData
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import co.valmera.app.ui.base.ResourceState
import databinding.ActivityCommonRechargeBinding
import databinding.PaymentMethodSheetBinding
import extensions.getColoredString
import utils.ViewUtils
import java.util.Locale
import kotlin.math.ceil
import recharge.CommonRechargeViewModel
import constants.AppConstants
import utils.CurrencyFormatter
import utilities.DeeplinkNavigator
import utils.PaymentNavigator
import wallet.PaymentStatusBottomSheet
import wallet.RechargeViewModel

class CommonRechargeActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any observer or click handler can read it.
     */
    private lateinit var binding: ActivityCommonRechargeBinding
    /**
     * Holds the tabs, the selected type, the recharge id, the payment id and the computed total
     * that the cost helpers write and the payment steps read.
     */
    private lateinit var viewModel: CommonRechargeViewModel
    /**
     * Wallet credits from the latest successful balance fetch. It stays 0.0 when the wallet is
     * disabled, which keeps onRechargeClick from opening the payment method sheet.
     */
    private var availableBalance: Double = 0.0


    /**
     * Created on first use through the same factory as the main view model, so the wallet view
     * model only exists once a wallet path touches it.
     */
    private val viewModelDelegate: RechargeViewModel by lazy {
        ViewModelProvider(this, vmFactory)[RechargeViewModel::class.java]
    }

    /**
     * Holds the status sheet on screen so a new status can dismiss the old one first.
     */
    private var paymentStatusSheet: PaymentStatusBottomSheet? = null


    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED. Handles the return from CommonOnlinePayActivity; a non-OK result
     * does nothing here.
     */
    private var rechargeLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The payment id must be stored before submitRecharge runs, since the submit reads it
            // from the view model.
            viewModel.setPaymentId(

                result.data?.getStringExtra("PARAM_RAZORPAY_ID")
            )

            // Without a payment id nothing is submitted and the user only sees a generic error.
            if (viewModel.getPaymentId() == null) {

                showMessage(R.string.error_occured)
                return@registerForActivityResult

            }

            // Prefers the id echoed back by the pay screen and falls back to the count now on
            // screen. startPayment sends the count as a string, so a count of 500 comes back as
            // "500" and parses to 500.
            val amountId = result.data?.getStringExtra("PARAM_ID")
                ?.toLongOrNull()
                ?: getAmount()

            viewModel.setRechargeId(amountId)

            // Defaults to 0 when the extra is absent. Whatever value arrives replaces the total
            // that the cost helpers stored.
            viewModel.setAmount(
                result.data?.getLongExtra("PARAM_AMOUNT", 0L)
                    ?: 0L
            )

            // The recharge LiveData observers in observeViewModel handle the outcome, toasting and
            // finishing on success.
            viewModel.submitRecharge(viewModel.getSelectedType())

        }
    }

    /**
     * Handles the return from the screen built by PaymentNavigator after a cart is created for
     * adding money to the wallet.
     */
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        if (result.resultCode == RESULT_OK) {

            // The returned order id is checked against the server rather than trusting the result
            // code alone.
            val orderId = result.data?.getStringExtra(
                "PARAM_ID"
            )

            if (orderId != null) {


                // The outcome arrives through the order status observer in observeWallet.
                getRechargeViewModel().checkOrderStatus(orderId)

            } else {

                showMessage(R.string.error_occured)
            }

        } else {


            // Any non-OK result, including the user backing out, is shown as a failed payment.
            showPaymentStatus(

                AppConstants.PaymentStatus.FAILURE.value
            )
        }
    }

    /**
     * Undoes showPaymentProgress: hides the full-screen payment progress and brings back the main
     * layout.
     */
    private fun showMainContent() {

        ViewUtils.hide(binding.llProgress.paymentProgressLayout)
        ViewUtils.show(binding.clMain)
    }

    /**
     * Only called when the organization has the wallet enabled. It wires the flow balance → cart →
     * payment screen → order status → wallet payment, where each step's success starts the next.
     */
    private fun observeWallet() {

        // A successful balance fetch relabels the recharge button and stores the balance used by
        // the payment method sheet.
        getRechargeViewModel().getWalletBalanceLiveData().observe(this) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.SUCCESS -> {

                    hideProgress()

                    it.data?.let { res ->

                        binding.btnRecharge.text =
                            getString(R.string.proceed_to_payment)

                        // Stored as a Double and compared against the Long total in
                        // showPaymentMethodSheet.
                        availableBalance = res.availableCredits
                    }
                }

                ResourceState.ERROR -> {
                    hideProgress()
                }
                else -> {}
            }
        }

        // A cart result is a pair whose two parts are passed as they are to PaymentNavigator to
        // build the payment intent.
        getRechargeViewModel().getCartLiveData().observe(this) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.SUCCESS -> {

                    hideProgress()

                    it.data?.let { (first, second) ->

                        val intent = PaymentNavigator.createIntent(
                            this,
                            first,
                            second
                        )

                        paymentLauncher.launch(intent)
                    }
                }

                ResourceState.ERROR -> {
                    hideProgress()
                }
                else -> {}
            }
        }

        // Order status is shown with the full-screen payment progress instead of the ordinary
        // progress, which also blocks back presses through onBackPressed.
        getRechargeViewModel().getOrderStatusLiveData().observe(this) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showPaymentProgress()
                }

                ResourceState.SUCCESS -> {

                    showMainContent()

                    when (it.data?.status) {

                        // A pending order shows the pending sheet and submits nothing.
                        AppConstants.PaymentStatus.PENDING.value -> {

                            showPaymentStatus(
                                AppConstants.PaymentStatus.PENDING.value
                            )
                        }

                        // Once the money has been added, the recharge itself is paid from the
                        // wallet. The total is multiplied by 100, so a total of 118 is sent as
                        // 11800.
                        AppConstants.PaymentStatus.SUCCESS.value -> {


                            getRechargeViewModel()
                                .payViaWallet(
                                    viewModel.getTotalAmount() * 100,
                                    getAmount(),
                                    getRechargeTypeIdOf(viewModel.getSelectedType())
                                )
                        }

                        else -> {


                            // Any status other than pending or success, including a null status,
                            // is treated as a failure.
                            showPaymentStatus(
                                AppConstants.PaymentStatus.FAILURE.value
                            )
                        }
                    }
                }

                ResourceState.ERROR -> {
                    showMainContent()

                    showPaymentStatus(
                        AppConstants.PaymentStatus.FAILURE.value)

                }
                else -> {}
            }
        }

        // The final step of both wallet paths; success closes the screen.
        getRechargeViewModel().getWalletPaymentLiveData().observe(this) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.SUCCESS -> {

                    hideProgress()

                    showToast(
                        getString(
                            R.string.sms_recharge_success
                        )
                    )

                    finish()
                }

                ResourceState.ERROR -> {

                    hideProgress()

                    // Clears the payment id so a later attempt does not reuse the one from the
                    // failed payment.
                    viewModel.setPaymentId("")

                    onError(it.error?.localizedMessage)
                }

                else -> {}
            }
        }

        // Progress values from the wallet view model drive the bar inside the payment progress
        // layout.
        getRechargeViewModel().getProgressLiveData().observe(this) {

            binding.llProgress.progressBar.progress = it
        }
    }

    /**
     * Shows one status sheet at a time. Retry repeats the add-money step with the shortfall
     * between the current total and the balance.
     */
    private fun showPaymentStatus(status: String) {

        // Dismisses any earlier sheet before replacing the reference, so two status sheets never
        // stack.
        paymentStatusSheet?.dismiss()

        paymentStatusSheet =
            PaymentStatusBottomSheet(

                status,

                object : PaymentNavigator.PaymentCallback {

                    override fun onSuccess() {

                        // Refreshes the balance so availableBalance and the button text match the
                        // wallet after a successful payment.
                        getRechargeViewModel().fetchWalletBalance()
                    }

                    override fun onDismiss() {
                    }

                    override fun onRetry() {

                        // Recomputes the shortfall from the current values when the button is
                        // pressed; with a total of 118 and a balance of 40 it asks to add 78.
                        getRechargeViewModel()
                            .addMoneyAndPay(
                                availableBalance,
                                viewModel.getTotalAmount() - availableBalance
                            )
                    }
                }
            )

        paymentStatusSheet?.show(
            supportFragmentManager,
            "PaymentStatusBottomSheet"
        )
    }

    /**
     * Lets the user choose between the wallet and direct online payment. The wallet button either
     * tops up the shortfall and pays, or pays in full from the balance.
     */
    private fun showPaymentMethodSheet() {

        val sheet = BottomSheetDialog(this)

        val sheetBinding =
            PaymentMethodSheetBinding.inflate(layoutInflater)

        sheet.setContentView(sheetBinding.root)

        sheetBinding.ivClose.setOnClickListener {

            sheet.dismiss()
        }

        sheetBinding.tvAvailableBalance.text =
            "${CurrencyFormatter.getInstance()
                .formatAmount(availableBalance.toString())} available"

        // Example: a balance of 40 against a total of 118 shows the insufficient-funds text with
        // 78 and switches the button to add money and pay.
        if (availableBalance < viewModel.getTotalAmount()) {

            ViewUtils.show(sheetBinding.tvInsufficientFunds)

            sheetBinding.tvInsufficientFunds.text =
                getString(R.string.insufficient_balance) + CurrencyFormatter.getInstance().formatAmount(
                    (viewModel.getTotalAmount() - availableBalance).toString())

            sheetBinding.btnPay.text =
                getString(R.string.add_money_and_pay)

            sheetBinding.btnPay.setOnClickListener {

                // Stores the current count as the recharge id before the wallet flow starts, the
                // same way startPayment does.
                setAmountId(getAmount())

                getRechargeViewModel().addMoneyAndPay(
                    availableBalance,
                    viewModel.getTotalAmount() - availableBalance
                )

                sheet.dismiss()
            }

        } else {

            // Captured once when the sheet opens, so changes to the total made later do not affect
            // this button.
            val amount = viewModel.getTotalAmount() * 100

            sheetBinding.btnPay.text =
                getString(R.string.pay_via_wallet)

            sheetBinding.btnPay.setOnClickListener {

                setAmountId(getAmount())

                getRechargeViewModel()
                    .payViaWallet(

                        amount,

                        getAmount(),

                        getRechargeTypeIdOf(viewModel.getSelectedType())

                    )

                sheet.dismiss()
            }
        }

        // Opens the online pay screen for the full total, the same path onRechargeClick takes when
        // there is no usable wallet.
        sheetBinding.btnPayOnline.setOnClickListener {
            startPayment(
                viewModel.getTotalAmount(),
                getAmount(),
                viewModel.getSelectedType()
            )
        }

        sheet.show()
    }

    /**
     * Maps the selected type to the numeric id the wallet payment expects: "sms" is 1, "email" is
     * 3, "live" is 5, and any other value, null included, falls back to 1.
     */
    private fun getRechargeTypeIdOf(type: String?): Int {
        return when (type) {

            "sms" -> 1

            "email" -> 3

            "live" -> 5

            else -> 1
        }
    }

    /**
     * Single access point for the lazily created wallet view model.
     */
    private fun getRechargeViewModel(): RechargeViewModel = viewModelDelegate

    /**
     * Organizations that route users to help and support leave this screen straight away;
     * otherwise the recharge permission decides between setting up the screen and closing it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCommonRechargeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory)[CommonRechargeViewModel::class.java]

        // Checked before the permission. The activity finishes even when no deeplink is
        // configured.
        if (viewModel.shouldShowHelpAndSupport()) {
            viewModel.getOrganizationDetails()?.helpAndSupport?.deeplink?.let {
                DeeplinkNavigator.navigateForUser(
                    this@CommonRechargeActivity,
                    it, viewModel.getCurrentUser().type)
            }
            finish()
        } else if (viewModel.hasRechargePermission()) {
            // Observers are attached before setupToolbarAndTabs starts the header and detail
            // fetches, so their LOADING and result states reach the UI.
            observeViewModel()
            readIntentExtras()
            setupToolbarAndTabs()
        } else {
            showToast(getString(R.string.no_permission))
            finish()
        }
    }

    /**
     * The toolbar's home arrow goes through the back dispatcher, so it follows the same rule as
     * the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back presses are ignored while the full-screen payment progress is shown, so the user cannot
     * leave during an order status check.
     */
    override fun onBackPressed() {

        if (binding.llProgress.paymentProgressLayout.visibility == View.VISIBLE) {

            return
        }

        super.onBackPressed()
    }

    /**
     * Binds the header counts, the per-type details and the per-type recharge results. Every error
     * hides progress and shows the error message.
     */
    private fun observeViewModel() {
        viewModel.getHeaderLiveData().observe(
            this
        ) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.SUCCESS -> {
                    // The header payload is nested one level deeper, hence data.data.
                    bindHeader(it.data?.data)
                    hideProgress()
                }

                ResourceState.ERROR -> {
                    hideProgress()

                    onError(it.error?.localizedMessage)
                }

                else -> {

                }
            }
        }

        viewModel.getSmsDetailsLiveData().observe(this) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.SUCCESS -> {

                    hideProgress()

                    // SMS and email both use SmsDetailsModel, and only the type string tells them
                    // apart in bindDetailsView.
                    bindDetailsView(
                        "sms",
                        it.data,
                        null
                    )
                }

                ResourceState.ERROR -> {
                    hideProgress()

                    onError(it.error?.localizedMessage)
                }

                else -> {}
            }
        }

        viewModel.getEmailDetailsLiveData().observe(this) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.SUCCESS -> {

                    hideProgress()

                    bindDetailsView(
                        "email",
                        it.data,
                        null
                    )
                }

                ResourceState.ERROR -> {
                    hideProgress()

                    onError(it.error?.localizedMessage)
                }

                else -> {}
            }
        }

        viewModel.getLiveDetailsLiveData().observe(this) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.SUCCESS -> {

                    hideProgress()

                    // Live details use their own model, passed in the third argument with the SMS
                    // model left null.
                    bindDetailsView(
                        "live",
                        null,
                        it.data
                    )
                }

                ResourceState.ERROR -> {
                    hideProgress()

                    onError(it.error?.localizedMessage)
                }

                else -> {}
            }
        }

        viewModel.getSmsRechargeLiveData().observe(this) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.SUCCESS -> {

                    hideProgress()

                    showToast(
                        getString(R.string.sms_recharge_success)
                    )

                    finish()
                }

                ResourceState.ERROR -> {

                    hideProgress()

                    // Clears the payment id after a failed submit so a later attempt starts
                    // without the old one.
                    viewModel.setPaymentId("")

                    onError(it.error?.localizedMessage)
                }

                else -> {}
            }
        }

        viewModel.getEmailRechargeLiveData().observe(this) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.SUCCESS -> {

                    hideProgress()

                    showToast(
                        getString(R.string.email_recharge_success)
                    )

                    finish()
                }

                ResourceState.ERROR -> {

                    hideProgress()

                    viewModel.setPaymentId("")

                    onError(it.error?.localizedMessage)
                }

                else -> {}
            }
        }

        viewModel.getLiveRechargeLiveData().observe(this) {

            when (it.status) {

                ResourceState.LOADING -> {
                    showProgress()
                }

                ResourceState.SUCCESS -> {

                    hideProgress()

                    showToast(
                        getString(R.string.live_stream_recharge_success)
                    )

                    finish()
                }

                ResourceState.ERROR -> {

                    hideProgress()

                    viewModel.setPaymentId("")

                    onError(it.error?.localizedMessage)
                }

                else -> {}
            }
        }
    }

    /**
     * Reads the selected count from tvSelectedCount. Empty or null text gives 0; the handlers in
     * this class only write digit strings there or blank it.
     */
    private fun getAmount(): Long {
        return binding.tvSelectedCount.text?.takeIf {
            !it.isNullOrEmpty()
        }?.toString()?.toLong() ?: 0L
    }

    /**
     * Restores the tab setup from JSON extras. A missing extra gives a null string, for which Gson
     * returns null, leaving that tab empty.
     */
    private fun readIntentExtras() {

        intent?.run {

            val tabOneDetails = getStringExtra(PARAM_TAB_ONE_DETAILS)

            viewModel.setTabOne(
                Gson().fromJson(
                    tabOneDetails, StudyMaterialTabModel::class.java
                )
            )

            val tabTwoDetails = getStringExtra(PARAM_TAB_TWO_DETAILS)

            viewModel.setTabTwo(

                Gson().fromJson(
                    tabTwoDetails, StudyMaterialTabModel::class.java
                )
            )

            val tabThreeDetails = getStringExtra(PARAM_TAB_THREE_DETAILS)

            viewModel.setTabThree(

                Gson().fromJson(
                    tabThreeDetails, StudyMaterialTabModel::class.java
                )
            )

            val preSelectedType = getStringExtra(PARAM_TYPE_PRE_SELECTED)
            // Overrides the view model's preselected type only when the extra carries a value.
            if (ViewUtils.hasValue(preSelectedType)) {
                viewModel.setPreSelectedType(preSelectedType.toString())
            }

            // Sets the selected type to the preselected one even when no extra was given, so the
            // multiplier buttons branch on the type that fetchDetails loads next.
            viewModel.setSelectedType(viewModel.getPreSelectedType())
        }
    }

    /**
     * Builds the toolbar and tabs, fills in default tabs when none were passed, then starts the
     * header, wallet and detail fetches.
     */
    private fun setupToolbarAndTabs() {

        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)

        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.recharge)

        bindClickListeners()

        // Defaults apply only when all three tabs are missing. If any tab came in the extras, the
        // missing ones stay null and are hidden below.
        if (viewModel.getTabOne() == null &&
            viewModel.getTabTwo() == null &&
            viewModel.getTabThree() == null
        ) {

            viewModel.setTabOne(
                StudyMaterialTabModel(
                    "sms",
                    getString(R.string.sms)
                )
            )

            viewModel.setTabTwo(
                StudyMaterialTabModel(
                    "email",
                    getString(R.string.text_email)
                )
            )

            viewModel.setTabThree(
                StudyMaterialTabModel(
                    "live",
                    getString(R.string.live_hours)
                )
            )
        }

        binding.llPrimaryTab.visibility =
            ViewUtils.toVisibility(viewModel.getTabOne() != null)

        binding.llSecondaryTab.visibility =
            ViewUtils.toVisibility(viewModel.getTabTwo() != null)

        binding.llLastTab.visibility =
            ViewUtils.toVisibility(viewModel.getTabThree() != null)

        viewModel.fetchHeaderData()

        // The wallet flow is observed and fetched only for organizations with the wallet enabled.
        if (ViewUtils.isTrue(viewModel.getOrganizationDetails()?.isWalletEnabled)) {

            observeWallet()

            getRechargeViewModel().fetchWalletBalance()
        }

        // Loads pricing for the preselected type; its observer then calls bindDetailsView.
        viewModel.fetchDetails(
            viewModel.getPreSelectedType()
        )

        binding.tvPrimaryTab.text = viewModel.getTabOne()?.tabName

        binding.tvSecondaryTab.text = viewModel.getTabTwo()?.tabName

        binding.tvLastTab.text = viewModel.getTabThree()?.tabName

        // The first tab starts highlighted; the tab click handlers move the highlight later.
        binding.llPrimaryTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_primary_r8
        )
    }

    private fun bindClickListeners() {
        with(binding) {

            btnRecharge.setOnClickListener { onRechargeClick(it) }
            llPrimaryTab.setOnClickListener { onSmsTabClick(it) }
            llSecondaryTab.setOnClickListener { onEmailTabClick(it) }
            llLastTab.setOnClickListener { onLiveTabClick(it) }
        }
    }

    /**
     * Rebuilds the pricing area each time details arrive. The click listeners are re-created so
     * they capture the newest details and drop the old ones.
     */
    @SuppressLint("SetTextI18n")
    private fun bindDetailsView(type: String?, data: SmsDetailsModel.SmsDetailsData?, liveData: FetchLiveStreamData?) {
        // Clearing first means every tab switch starts from a count of 0 and a total of 0.
        resetFields()
        binding.tvReset.setOnClickListener { onDetailsClick(type, liveData, data, it) }
        binding.tvAddMinimum.setOnClickListener { onMinimumClick(liveData, data, it) }
        binding.tvAddDouble.setOnClickListener { onDoubleMinimumClick(liveData, data, it) }
        binding.tvAddFive.setOnClickListener { onQuintupleMinimumClick(liveData, data, it) }

        data?.let {
            // The three buttons add the minimum, twice it and five times it; with minimumSMS 100
            // they read +100, +200 and +500.
            binding.tvAddMinimum.text = String.format("+ %d", it.minimumSMS)
            binding.tvAddDouble.text = String.format("+ %d", it.minimumSMS * 2)
            binding.tvAddFive.text = String.format("+ %d", it.minimumSMS * 5)
            binding.tvDescription.text = it.text
            binding.tvSelectedCount.text = null
            binding.btnRecharge.text = getString(R.string.recharge)
            // A null tax counts as 0, and the GST row is shown only for a positive rate.
            if ((it.tax ?: 0.0f) > 0.0f) {
                binding.llGst.visibility = View.VISIBLE
                binding.tvGstPercent.text = getString(R.string.gst_percent, it.tax)
            } else {
                binding.llGst.visibility = View.GONE
            }
            updateSmsCost(it)
        }

        liveData?.let {
            binding.tvAddMinimum.text = String.format("+ %d", it.minimumLive)
            binding.tvAddDouble.text = String.format("+ %d", it.minimumLive?.times(2) ?: 0)
            // The third label shows five times minimumLive, matching onQuintupleMinimumClick.
            binding.tvAddFive.text = String.format("+ %d", it.minimumLive?.times(5) ?: 0)
            binding.tvDescription.text = it.text
            binding.tvSelectedCount.text = null
            // The GST row is updated only when tax is present; with a null tax it keeps the
            // visibility it already had.
            it.tax?.toFloat()?.run {
                binding.llGst.visibility = ViewUtils.toVisibility(this > 0.0f)
                if(this > 0.0f){
                    binding.tvGstPercent.text = getString(R.string.gst_percent, this)
                }
            }
            updateLiveCost(liveData)
        }
        // Any type other than these three leaves the total label unchanged.
        when (type) {
            "sms" -> binding.tvTotalLabel.text = getString(R.string.total_sms)
            "live" -> binding.tvTotalLabel.text = getString(R.string.total_duration_in_hrs)
            "email" -> binding.tvTotalLabel.text = getString(R.string.total_email)
        }
    }

    /**
     * Bound to tvReset. Clears the count and recomputes, so cost, tax and total drop to zero. It
     * branches on the type passed at bind time, while the multiplier handlers below use the
     * selected type.
     */
    private fun onDetailsClick(type: String?, liveData: FetchLiveStreamData?, data: SmsDetailsModel.SmsDetailsData?, it: View?) {
        binding.tvSelectedCount.text = ""
        if (type == "live") {
            updateLiveCost(liveData)
        } else {
            updateSmsCost(data)
        }
    }

    /**
     * Counts add up: with a current count of 200 and a minimum of 100, one press gives 200 + 500 =
     * 700.
     */
    private fun onQuintupleMinimumClick(liveData: FetchLiveStreamData?, data: SmsDetailsModel.SmsDetailsData?, it: View?) {
        if (viewModel.getSelectedType() == "live") {
            binding.tvSelectedCount.text = (getAmount() + (liveData?.minimumLive?.times(5) ?: 0)).toString()
            updateLiveCost(liveData)
        } else {
            binding.tvSelectedCount.text = (getAmount() + (data?.minimumSMS?.times(5) ?: 0L)).toString()
            updateSmsCost(data)
        }
    }

    /**
     * Adds twice the minimum to the current count; with a count of 100 and a minimum of 100 the
     * result is 300.
     */
    private fun onDoubleMinimumClick(liveData: FetchLiveStreamData?, data: SmsDetailsModel.SmsDetailsData?, it: View?) {
        if (viewModel.getSelectedType() == "live") {
            binding.tvSelectedCount.text = (getAmount() + (liveData?.minimumLive?.times(2) ?: 0)).toString()
            updateLiveCost(liveData)
        } else {
            binding.tvSelectedCount.text = (getAmount() + (data?.minimumSMS?.times(2) ?: 0L)).toString()
            updateSmsCost(data)
        }
    }

    /**
     * Adds one minimum to the current count and recomputes cost, tax and total for the selected
     * type.
     */
    private fun onMinimumClick(liveData: FetchLiveStreamData?, data: SmsDetailsModel.SmsDetailsData?, it: View?) {
        if (viewModel.getSelectedType() == "live") {
            binding.tvSelectedCount.text = (getAmount() + (liveData?.minimumLive ?: 0)).toString()
            updateLiveCost(liveData)
        } else {
            binding.tvSelectedCount.text = (getAmount() + (data?.minimumSMS ?: 0L)).toString()
            updateSmsCost(data)
        }
    }

    //show init data in recharge header
    private fun bindHeader(data: HeaderData?) {
        // The header labels follow each tab's type, so reordered tabs still show matching counts.
        val sms = viewModel.getTabOne()?.type
        val email = viewModel.getTabTwo()?.type
        val live = viewModel.getTabThree()?.type

        setHeaderText(data,  binding.tvPrimaryLeftText, sms)
        setHeaderText(data,  binding.tvSecondaryLeftText, email)
        setHeaderText(data,  binding.tvLastLeftText, live)
    }

    /**
     * Any type other than "sms" or "email", null included, shows the live credit count.
     */
    private fun setHeaderText(data: HeaderData?, textView: TextView, type: String?) {
        textView.text =
            getString(
                R.string.left_text_template, when (type) {
                    "sms" -> data?.smsCount.toString()
                    "email" -> data?.emailCount.toString()
                    else -> data?.liveCreditCount.toString()
                }
            )
    }

    /**
     * Loads the second tab's details, then selects its type and moves the highlight to it; the
     * other two tabs get the gray outline.
     */
    private fun onEmailTabClick(it: View?) {

        viewModel.fetchDetails(viewModel.getTabTwo()?.type)

        viewModel.setSelectedType(viewModel.getTabTwo()?.type)

        binding.llSecondaryTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_primary_r8
        )
        binding.llPrimaryTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_gray_r8
        )
        binding.llLastTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_gray_r8
        )
    }

    /**
     * Same steps as onEmailTabClick for the third tab.
     */
    private fun onLiveTabClick(it: View?) {

        viewModel.fetchDetails(viewModel.getTabThree()?.type)

        viewModel.setSelectedType(viewModel.getTabThree()?.type)

        binding.llLastTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_primary_r8
        )
        binding.llPrimaryTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_gray_r8
        )
        binding.llSecondaryTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_gray_r8
        )
    }

    /**
     * Same steps as onEmailTabClick for the first tab.
     */
    private fun onSmsTabClick(it: View?) {

        viewModel.fetchDetails(viewModel.getTabOne()?.type)

        viewModel.setSelectedType(viewModel.getTabOne()?.type)

        binding.llPrimaryTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_primary_r8
        )
        binding.llSecondaryTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_gray_r8
        )
        binding.llLastTab.background = ContextCompat.getDrawable(
            this,
            R.drawable.shape_rectangle_filled_white_outline_gray_r8
        )
    }

    /**
     * A zero count stops here. With the wallet enabled and a positive balance the method sheet
     * opens; otherwise payment goes straight online.
     */
    private fun onRechargeClick(it: View?) {

        if (getAmount() == 0L) {

            showMessage(R.string.select_non_zero_value)

            return
        }

        if (ViewUtils.isTrue(viewModel.getOrganizationDetails()?.isWalletEnabled) && availableBalance > 0.0) {

            showPaymentMethodSheet()

            return
        }

        startPayment(

            viewModel.getTotalAmount(),

            getAmount(),

            viewModel.getSelectedType()

        )
    }

    /**
     * Records the count as the recharge id. A zero total submits the recharge at once with no
     * payment screen; otherwise the pay screen gets the total times 100, so 118 becomes 11800.
     */
    private fun startPayment(
        amount: Long,
        rechargeAmount: Long?,
        selectedId: String?
    ) {

        setAmountId(rechargeAmount)

        if (amount == 0L) {

            viewModel.submitRecharge(selectedId)

        } else {

            val intent = Intent(

                this,

                CommonOnlinePayActivity::class.java
            )
                .putExtra(

                    "PARAM_AMOUNT",

                    amount * 100
                )
                .putExtra("PARAM_ID", rechargeAmount.toString())
                .putExtra("PARAM_ID_LABEL", selectedId)

            rechargeLauncher.launch(intent)
        }
    }

    /**
     * The recharge id holds the selected count, not a server id.
     */
    private fun setAmountId(amount: Long?) {

        viewModel.setRechargeId(amount)
    }

    /**
     * Prices are stored per SMS in hundredths. Example: 500 SMS at perSmsCost 20 cost 500 × 20 /
     * 100 = 100; 18% tax adds 18; the total stored is 118.
     */
    private fun updateSmsCost(smsData: SmsDetailsModel.SmsDetailsData?) {
        binding.tvSummaryCount.text = getAmount().toString()
        val cost = getAmount().toFloat() * (smsData?.perSmsCost ?: -1f) / 100f
        val tax = smsData?.tax?.let { it * cost / 100f } ?: 0f
        val roundTax = roundToTwoDecimals(tax)

        binding.tvCost.text = CurrencyFormatter.getInstance().formatAmountWithPrecision(cost.toString(), 0)
        binding.tvTaxAmount.text =  CurrencyFormatter.getInstance().formatAmount(roundTax.toString())
        // toLong drops the fraction, so a sum of 118.75 is stored as 118.
        viewModel.setAmount((cost + roundTax).toLong())
        binding.tvTotalAmount.text =  CurrencyFormatter.getInstance().formatAmount(viewModel.getTotalAmount().toString())
        binding.btnRecharge.text = getString(
            R.string.recharge_for,
            CurrencyFormatter.getInstance().formatAmountWithPrecision(viewModel.getTotalAmount().toString(), 2)
        )
        // The estimate stays hidden unless cost estimation is enabled, a count is entered and an
        // average daily use is known.
        binding.tvEstimatedDays.visibility = View.GONE
        val orgDetails = viewModel.getOrganizationDetails()
        if (ViewUtils.isTrue(orgDetails?.isSmsCostEnabled)) {
            if (ViewUtils.hasValue(binding.tvSelectedCount.text.toString())) {
                val showEstimation = smsData != null &&
                    ViewUtils.hasValue(smsData.averageSmsConsumed, 0)
                binding.tvEstimatedDays.visibility = ViewUtils.toVisibility(showEstimation)
                if (showEstimation) {
                    // Rounds the days up: 1000 SMS at an average of 30 a day gives 33.33, shown as
                    // 34.
                    val daysCount =
                        ceil(binding.tvSelectedCount.text.toString().toDouble() / (smsData?.averageSmsConsumed ?: 1))
                            .toInt()
                            .toString()
                    binding.tvEstimatedDays.text = getString(
                            R.string.sms_recharge_estimated_days,
                            daysCount
                        ).getColoredString(daysCount)
                }
            }
        }
        // The reset control is shown dimmed when there is nothing to reset.
        if (getAmount() == 0L) {
            binding.tvReset.setTextColor(ContextCompat.getColor(this@CommonRechargeActivity, R.color.colorSecondaryText))
        } else {
            binding.tvReset.setTextColor(ContextCompat.getColor(this@CommonRechargeActivity, R.color.colorPrimary))
        }
    }

    /**
     * Live prices are per hour and not scaled. Example: 3 hours at 150.5 cost 451.5; 18% tax is
     * 81.27; the sum 532.77 is stored as 532.
     */
    private fun updateLiveCost(liveStreamData: FetchLiveStreamData?) {
        binding.tvSummaryCount.text = getAmount().toString()

        val cost = getAmount().toFloat() * (liveStreamData?.perLiveCost ?: -1f)
        val roundCost = roundToTwoDecimals(cost)

        // Tax is computed on the rounded cost, so the shown cost and tax add up to the total
        // before truncation.
        val tax = (liveStreamData?.tax ?: -1f) * roundCost / 100f
        val roundTax = roundToTwoDecimals(tax)

        binding.tvCost.text =  CurrencyFormatter.getInstance().formatAmount(roundCost.toString())
        binding.tvTaxAmount.text =  CurrencyFormatter.getInstance().formatAmount(roundTax.toString())
        viewModel.setAmount(roundToTwoDecimals(roundCost + roundTax).toLong())
        binding.tvTotalAmount.text =  CurrencyFormatter.getInstance().formatAmount(viewModel.getTotalAmount().toString())
        binding.btnRecharge.text = getString(
            R.string.recharge_for,
            CurrencyFormatter.getInstance().formatAmountWithPrecision(viewModel.getTotalAmount().toString(), 2)
        )

        if (getAmount() == 0L) {
            binding.tvReset.setTextColor(ContextCompat.getColor(this@CommonRechargeActivity, R.color.colorSecondaryText))
        } else {
            binding.tvReset.setTextColor(ContextCompat.getColor(this@CommonRechargeActivity, R.color.colorPrimary))
        }
    }

    // Fixed locale keeps the decimal point parseable by toFloat()
    private fun roundToTwoDecimals(number: Float): Float {
        return String.format(Locale.US, "%.2f", number).toFloat()
    }

    /**
     * Zeroes the display and the stored total; the count is blanked, so getAmount reads 0.
     */
    private fun resetFields() {
        binding.tvSelectedCount.text = ""
        binding.tvSummaryCount.text = "0"
        binding.tvTotalAmount.text = "0"
        binding.tvCost.text = "0"
        binding.tvTaxAmount.text = "0"
        viewModel.setAmount(0)
    }

    /**
     * Hides the main layout while the order status is checked; onBackPressed checks this layout's
     * visibility.
     */
    private fun showPaymentProgress() {
        ViewUtils.show(binding.llProgress.paymentProgressLayout)
        ViewUtils.hide(binding.clMain)
    }

    /**
     * Extra keys for starting this screen. The tab extras carry StudyMaterialTabModel as JSON, and
     * the last carries the type to select first.
     */
    companion object {
        const val PARAM_TAB_ONE_DETAILS = "PARAM_TAB_ONE_DETAILS"
        const val PARAM_TAB_TWO_DETAILS = "PARAM_TAB_TWO_DETAILS"
        const val PARAM_TAB_THREE_DETAILS = "PARAM_TAB_THREE_DETAILS"
        const val PARAM_TYPE_PRE_SELECTED = "PARAM_TYPE_PRE_SELECTED"
    }
}
