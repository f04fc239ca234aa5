/*
 * Runs a recharge screen that buys either SMS credits or live-stream hours, chosen by the "live"
 * intent extra. The presenter fetches pricing details and calls back into showSmsDetails or
 * showLiveStreamData, which store them and reset the form. Quick-add and clear buttons change the
 * count field and recompute the price breakdown. Submitting checks the count, computes the payable
 * amount, and opens CommonOnlinePayActivity. Its result comes back through onActivityResult, which
 * passes the payment id, amount and count to the presenter; a success callback then closes the
 * screen with RESULT_OK.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel.SmsDetailsData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import recharge.MvpPresenter
import recharge.SmsRechargeView
import javax.inject.Inject
import java.util.Locale
import androidx.core.content.ContextCompat
import utils.CurrencyFormatter
import utilities.DeeplinkNavigator
import databinding.ActivitySmsRechargeBinding
import extensions.getColoredString
import extensions.gone
import extensions.isGreaterThan
import extensions.isNotNull
import extensions.orFalse
import extensions.visibleOrGone

class SmsRechargeActivity : BaseActivity(), SmsRechargeView {

    companion object

    private lateinit var binding: ActivitySmsRechargeBinding

    @Inject
    internal lateinit var mPresenter: MvpPresenter<SmsRechargeView>

    /**
     * Null until the presenter calls showSmsDetails. detailsLoaded reads this and liveStreamData
     * so that no button acts before its mode's data has arrived.
     */
    private var smsDetails: SmsDetailsData? = null
    private var liveStreamData: LiveStreamResponseModel? = null
    /**
     * Set once in onCreate from the intent, then used to choose between the SMS and live branches
     * everywhere else.
     */
    private var isLiveRecharge: Boolean = false

    /**
     * The count typed or built up in etRechargeCount; an empty field reads as 0. Any other text
     * that is not a whole number makes toLong throw NumberFormatException.
     */
    private val amount: Long
        get() {
            if (TextUtils.isEmpty(binding.etRechargeCount.text)) {
                return 0
            } else {
                return binding.etRechargeCount.text.toString().toLong()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySmsRechargeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must come before any presenter call below, because it injects mPresenter and attaches
        // this view.
        injectDependencies()
        // On this branch the screen opens the organization's help-and-support deeplink, if one
        // exists, and finishes without loading any recharge data.
        if (mPresenter.shouldRedirectToHelpAndSupport()) {
            val deeplinkModel = mPresenter.getOrganizationDetails()?.helpAndSupport?.deeplink
            deeplinkModel?.let {
                DeeplinkNavigator.navigate(this, it, mPresenter.getCurrentUser().type)
            }
            finish()
        } else {
            // A missing extra defaults to false, so the screen runs in SMS mode.
            isLiveRecharge = intent.getBooleanExtra("live", false)
            setupClickListeners()
            // Without permission the screen shows a toast and closes; otherwise exactly one fetch
            // starts, and its callback fills the form.
            if (mPresenter.hasRechargePermission()) {
                if (isLiveRecharge) {
                    mPresenter.fetchLiveStreamDetails()
                } else {
                    mPresenter.fetchSmsDetails()
                }
            } else {
                showToast(getString(R.string.no_permission))
                finish()
            }
        }
    }

    // Formats with Latin digits and a decimal dot (Locale.US), the form toFloat parses
    private fun roundToTwoDecimals(input: Float): Float {
        // A default-locale format could print a decimal comma or non-Latin digits, which toFloat
        // does not accept.
        val result = String.format(Locale.US, "%.2f", input)
        // For example, 54.184f formats as "54.18" and parses back to 54.18f.
        return result.replace(",", ".").toFloat()
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        mPresenter.onAttach(this)
    }

    private fun setupToolbar(isLive: Boolean) {
        binding.toolbar.apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
            setSupportActionBar(this)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            if (isLive)
                supportActionBar!!.title = getString(R.string.recharge_live)
            else
                supportActionBar!!.title = getString(R.string.sms_recharge_header)
        }
    }

    private fun setupClickListeners() {
        setupToolbar(isLiveRecharge)
        binding.tvAddMinimum.setOnClickListener { addMinimumAmount(it) }
        binding.tvAddDouble.setOnClickListener { addDoubleMinimumAmount(it) }
        binding.tvAddMultiple.setOnClickListener { addQuadrupleMinimumAmount(it) }
        binding.tvClear.setOnClickListener { clearAmount(it) }
        binding.btnRecharge.setOnClickListener { submitRecharge(it) }
    }

    /**
     * Shows the price for `amount` live hours: base is count times perLiveCost, and tax is that
     * percentage of the rounded base. For example, 2 hours at 150 with tax 18 gives base 300.00,
     * tax 54.00, total 354.00. Throws if perLiveCost or tax is null.
     */
    private fun updateLiveCosts() {

        binding.tvTotalCount.text = amount.toString()
        val amountBeforeTax = roundToTwoDecimals(amount.toFloat() * (liveStreamData?.data?.perLiveCost!!))
        val taxAmount = roundToTwoDecimals(((liveStreamData?.data?.tax!!.toFloat()) * amountBeforeTax) / 100)

        binding.tvBaseAmount.text = CurrencyFormatter.getInstance().formatAmount(amountBeforeTax.toString())
        binding.tvTaxAmount.text = CurrencyFormatter.getInstance().formatAmount(taxAmount.toString())
        binding.tvTotalAmount.text = CurrencyFormatter.getInstance().formatAmount((amountBeforeTax + taxAmount).toString())
        val result = roundToTwoDecimals(amountBeforeTax + taxAmount)
        binding.btnRecharge.text = getString(R.string.recharge_for, CurrencyFormatter.getInstance().formatAmountWithPrecision(result.toString(), 2))
        // The clear link is greyed while the count is zero and uses the primary color otherwise.
        if (amount == 0L) {
            binding.tvClear.setTextColor(ContextCompat.getColor(this@SmsRechargeActivity, R.color.colorSecondaryText))
        } else {
            binding.tvClear.setTextColor(ContextCompat.getColor(this@SmsRechargeActivity, R.color.colorPrimary))
        }

    }

    /**
     * The SMS cost is divided by 100 for display. For example, 10 SMS at perSmsCost 25 with tax 18
     * shows base 2.5, tax 0.45, total 2.95.
     */
    private fun updateSmsCosts() {

        binding.tvTotalCount.text = amount.toString()
        val amountBeforeTax = (amount.toFloat() * (smsDetails?.perSmsCost!!)) / 100
        val taxAmount = roundToTwoDecimals(((smsDetails?.tax!!) * amountBeforeTax) / 100)

        binding.tvBaseAmount.text = CurrencyFormatter.getInstance().formatAmountWithPrecision(amountBeforeTax.toString(), 0)
        binding.tvTaxAmount.text = CurrencyFormatter.getInstance().formatAmount(taxAmount.toString())
        binding.tvTotalAmount.text = CurrencyFormatter.getInstance().formatAmount((amountBeforeTax + taxAmount).toString())
        binding.btnRecharge.text = getString(R.string.recharge_for, CurrencyFormatter.getInstance().formatAmountWithPrecision((amountBeforeTax + taxAmount).toString(), 2))
        if (amount == 0L) {
            binding.tvClear.setTextColor(ContextCompat.getColor(this@SmsRechargeActivity, R.color.colorSecondaryText))
        } else {
            binding.tvClear.setTextColor(ContextCompat.getColor(this@SmsRechargeActivity, R.color.colorPrimary))
        }

        // The days-left line starts hidden. It appears only when the organization enables SMS cost
        // and a positive average daily consumption is known.
        binding.tvSmsDaysLeft.gone()
        val userSettingsModel = mPresenter.getOrganizationDetails()
        if (userSettingsModel?.isSmsCostEnabled.orFalse()) {
            if (binding.etRechargeCount.text.toString().isNotNull()) {
                val canShow = if (smsDetails != null) {
                    smsDetails?.averageSmsConsumed.isGreaterThan(0)
                } else false

                binding.tvSmsDaysLeft.visibility = canShow.visibleOrGone()
                if (canShow) {
                    val enteredQuantity = binding.etRechargeCount.text.toString().toDouble()
                    // Rounds up: entering 250 with an average of 40 gives 6.25, shown as 7 days.
                    val estimatedDays =
                            kotlin.math.ceil(enteredQuantity / (smsDetails?.averageSmsConsumed
                                    ?: 1)).toInt().toString()
                    val string = getString(R.string.sms_recharge_estimated_days, estimatedDays)
                    binding.tvSmsDaysLeft.text = string.getColoredString(estimatedDays)
                }
            }
        }

    }

    /**
     * Each quick-add adds to the current count rather than replacing it, so repeated taps add up.
     */
    private fun addMinimumAmount(v: View?) {
        if (!detailsLoaded()) return
        if (isLiveRecharge) {
            binding.etRechargeCount.setText((amount + liveStreamData?.data?.minimumLive!!).toString())
            updateLiveCosts()
        } else {
            binding.etRechargeCount.setText((amount + smsDetails!!.minimumSMS).toString())
            updateSmsCosts()
        }
    }

    private fun addDoubleMinimumAmount(v: View?) {
        if (!detailsLoaded()) return
        if (isLiveRecharge) {
            binding.etRechargeCount.setText((amount + 2 * liveStreamData?.data?.minimumLive!!).toString())
            updateLiveCosts()
        } else {
            binding.etRechargeCount.setText((amount + 2 * smsDetails!!.minimumSMS).toString())
            updateSmsCosts()
        }
    }

    /**
     * Adds four times the live minimum or five times the SMS minimum, matching the "+" labels set
     * in showLiveStreamData and showSmsDetails.
     */
    private fun addQuadrupleMinimumAmount(v: View?) {
        if (!detailsLoaded()) return
        if (isLiveRecharge) {
            binding.etRechargeCount.setText((amount + 4 * liveStreamData?.data?.minimumLive!!).toString())
            updateLiveCosts()
        } else {
            binding.etRechargeCount.setText((amount + 5 * smsDetails!!.minimumSMS).toString())
            updateSmsCosts()
        }
    }

    /**
     * Empties the field so that `amount` reads 0, then redraws the breakdown as zeros.
     */
    private fun clearAmount(v: View?) {
        if (!detailsLoaded()) return
        binding.etRechargeCount.setText(null)
        if (isLiveRecharge) {
            updateLiveCosts()
        } else {
            updateSmsCosts()
        }
    }

    /** The quick-add, clear and recharge actions wait for the details fetch to return. */
    private fun detailsLoaded(): Boolean = if (isLiveRecharge) liveStreamData?.data != null else smsDetails != null

    private fun submitRecharge(v: View?) {
        if (!detailsLoaded()) return
        if (amount == 0L) {
            showMessage(R.string.select_non_zero_value)
        } else {
            if (isLiveRecharge) {
                // The live minimum is any negative credit balance plus minimumLive, with a null
                // negativeCredits counted as 0. For example, 3 negative plus a minimum of 5
                // rejects counts below 8.
                val minCredits = (liveStreamData?.data?.negativeCredits?.toLong()
                        ?: 0L) + liveStreamData?.data?.minimumLive!!
                Log.d("mincredits", minCredits.toString())
                if (amount < minCredits) {
                    showMessage(getString(R.string.minimun_recharge_should_be_of, minCredits))
                } else {
                    // Recomputes the price the same way as updateLiveCosts, then multiplies by 100
                    // and truncates with toLong. For example, 354.00 is sent as 35400.
                    val pureAmount = roundToTwoDecimals(amount.toFloat() * (liveStreamData?.data?.perLiveCost!!))
                    val taxAmount = (roundToTwoDecimals((liveStreamData?.data?.tax!!.toFloat()) * pureAmount / 100))
                    val amountToPay = pureAmount + taxAmount
                    startPayment(((amountToPay * 100)).toLong(), amount, "Live Recharge")
                }
            } else {
                // Unlike updateSmsCosts, this does not divide by 100. With the same 10 SMS at 25
                // and tax 18, pure is 250, tax is 45, and 295 is sent, which is 100 times the
                // displayed 2.95.
                val pureAmount = (amount.toFloat() * smsDetails!!.perSmsCost)
                val taxAmount = (pureAmount * smsDetails?.tax!!) / 100
                val amountToPay = pureAmount + roundToTwoDecimals(taxAmount)
                startPayment(((amountToPay)).toLong(), amount, "SMS Recharge")
            }
        }
    }

    /**
     * Sends the payable amount as PARAM_AMOUNT and the purchased count, as a string, in PARAM_ID.
     * Request code 6009 is what onActivityResult matches.
     */
    private fun startPayment(amountToPay: Long, amountToReceived: Long, idLabel: String) {
        Log.d("amount", amountToPay.toString())
        val intent = Intent(this@SmsRechargeActivity, CommonOnlinePayActivity::class.java)
        intent.putExtra("PARAM_AMOUNT", amountToPay)
        intent.putExtra("PARAM_ID", amountToReceived.toString())
        intent.putExtra("PARAM_ID_LABEL", idLabel)
        startActivityForResult(intent, 6009)
    }

    /**
     * Throws if smsDetails or its tax is null. Otherwise it resets every amount view and the field
     * to empty before updateSmsCosts redraws them.
     */
    override fun showSmsDetails(smsDetails: SmsDetailsData?) {
        this.smsDetails = smsDetails
        binding.tvBalanceLabel.text = getString(R.string.sms_left)
        binding.tvBalance.text = smsDetails!!.smsLeft.toString()
        binding.tvAddMinimum.text = String.format("+ %d", smsDetails.minimumSMS)
        binding.tvAddDouble.text = String.format("+ %d", smsDetails.minimumSMS * 2)
        // This button adds five times minimumSMS in addQuadrupleMinimumAmount, so the label and
        // the action agree.
        binding.tvAddMultiple.text = String.format("+ %d", smsDetails.minimumSMS * 5)
        binding.tvInfo.text = smsDetails.text
        binding.tvTotalCount.text = "0"
        binding.tvTotalAmount.text = "0"
        binding.tvBaseAmount.text = "0"
        binding.tvTaxAmount.text = "0"
        binding.etRechargeCount.text = null
        binding.btnRecharge.text = getString(R.string.recharge)
        binding.tvTotalCountLabel.text = getString(R.string.total_sms)


        // The tax row is shown only for a positive tax percentage.
        if (smsDetails.tax!! > 0) {
            binding.layoutTax.visibility = View.VISIBLE
            binding.tvTaxPercent.text = getString(R.string.gst_percent, smsDetails.tax)
        } else binding.layoutTax.visibility = View.GONE

        updateSmsCosts()
    }

    override fun showLiveStreamData(liveStreamData: LiveStreamResponseModel) {
        this.liveStreamData = liveStreamData
        binding.tvBalanceLabel.text = getString(R.string.duration_left)
        // The "+" labels below throw if data or minimumLive is null. The multiples 1, 2 and 4
        // match the quick-add actions.
        binding.tvBalance.text = liveStreamData.data?.durationLeft
        binding.tvAddMinimum.text = String.format("+ %d", liveStreamData.data?.minimumLive)
        binding.tvAddDouble.text = String.format("+ %d", liveStreamData.data?.minimumLive!! * 2)
        binding.tvAddMultiple.text = String.format("+ %d", liveStreamData.data?.minimumLive!! * 4)
        binding.tvInfo.text = liveStreamData.data?.text
        binding.tvTotalCount.text = "0"
        binding.tvTotalAmount.text = "0"
        binding.tvBaseAmount.text = "0"
        binding.tvTaxAmount.text = "0"
        binding.etRechargeCount.text = null
        binding.btnRecharge.text = getString(R.string.recharge)
        binding.tvTotalCountLabel.text = getString(R.string.total_duration_in_hrs)

        // When tax is null, the tax row's visibility and percent are left unchanged.
        liveStreamData.data?.tax?.let { it ->
            val tax = it.toFloat()
            binding.layoutTax.visibility = (tax > 0).visibleOrGone()
            if (tax > 0)
                binding.tvTaxPercent.text = getString(R.string.gst_percent, tax)
        }
        updateLiveCosts()
    }

    override fun showLiveRechargeSuccess() {
        showToast(getString(R.string.live_stream_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun showSmsRechargeSuccess() {
        showToast(getString(R.string.sms_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the payment screen's request code is handled. A cancelled or failed payment (not
        // RESULT_OK) does nothing.
        when (requestCode) {
            6009 ->
                if (resultCode == Activity.RESULT_OK) {
                    // Without a payment id the user sees an error and nothing is sent to the
                    // presenter.
                    val paymentId: String = data?.getStringExtra("PARAM_RAZORPAY_ID")
                            ?: run {
                                showMessage(R.string.error_occured)
                                return
                            }
                    // Prefers the count echoed back in PARAM_ID. If it is missing or not a number,
                    // it falls back to the count currently in the field.
                    val id = data.getStringExtra("PARAM_ID")?.toLongOrNull()
                            ?: amount
                    if (isLiveRecharge) {
                        // PARAM_AMOUNT defaults to 0 if the result lacks it. The presenter's
                        // success callback then finishes this screen.
                        mPresenter.rechargeLiveStream(paymentId, data.getLongExtra("PARAM_AMOUNT", 0), id)
                    } else {
                        mPresenter.rechargeSms(paymentId, data.getLongExtra("PARAM_AMOUNT", 0), id)
                    }
                }
            else -> return
        }
    }

    override fun onDestroy() {
        // Detaches the presenter before the activity is torn down, so its callbacks stop reaching
        // this view.
        mPresenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
