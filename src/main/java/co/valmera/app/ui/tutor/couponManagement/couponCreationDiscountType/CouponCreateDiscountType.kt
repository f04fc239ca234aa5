/*
 * Collects the discount part of a coupon (flat amount or percentage, cap, minimum order, start and
 * end time) and passes it to the next screen as JSON. Field edits go through one TextWatcher,
 * which updates currency and percent adornments and recomputes submitButtonState. Date and time
 * pickers feed startTimeMillis, endTimeMillis and selectedCalendar, which the submit check and
 * buildCouponModel read. In edit mode the presenter loads the coupon; onCouponDetailsLoaded then
 * calls populateFromCoupon, which switches the mode first and fills the fields after. Percentage
 * coupons go through presenter.validatePercentage before the next screen opens; flat ones open it
 * directly.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast

import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon

import com.google.android.material.bottomsheet.BottomSheetDialog

import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import javax.inject.Inject

import kotlin.math.roundToInt

import androidx.core.content.ContextCompat
import coupondiscount.CouponCreateView
import coupondiscount.MvpPresenter
import utils.ViewUtils
import utils.DateUtils2
import utils.ImageLoader
import pickers.DatePickerFragment
import pickers.TimePickerFragment
import databinding.CouponCreateDiscountBinding

/**
 * Works as the view for MvpPresenter: the presenter calls back onCouponDetailsLoaded and
 * onDiscountValidated, and its helpers decide time ordering for the pickers.
 */
class CouponCreateDiscountType : BaseActivity(), CouponCreateView {

    /**
     * Attached in injectDependencies, so it must not be touched before onCreate has called that.
     */
    @Inject
    lateinit var presenter: MvpPresenter<CouponCreateView>

    /**
     * The injected picker is the one shown for the start date; the end date shows a new
     * DatePickerFragment each time.
     */
    @Inject
    lateinit var datePickerDialogFragment: DatePickerFragment
    /**
     * Assigned in onCreate before any listener is registered, so every handler below can use it.
     */
    private lateinit var binding: CouponCreateDiscountBinding
    private var bottomSheetDialog: BottomSheetDialog? = null

    /**
     * Formatted text of the picked end day, written before the time is chosen.
     */
    private var endDate: String? = null

    /**
     * Rebuilt from scratch on every buildCouponModel call.
     */
    private var couponModel: CouponCreateModel? = null
    private var dateFormat: SimpleDateFormat? = null
    /**
     * Epoch millis of the chosen start; set to now at launch and on mode switches, and used as the
     * minimum end date.
     */
    private var startTimeMillis: Long = 0
    /**
     * Epoch millis of the chosen end; 0 means lifetime, which buildCouponModel sends as "-1".
     */
    private var endTimeMillis: Long = 0
    /**
     * Start reference shared by both pickers: the edit-mode start date and the default end time
     * (start plus one minute) are read from it.
     */
    private var selectedCalendar: Calendar = Calendar.getInstance()
    /**
     * Coupon loaded in edit mode; forwarded as JSON when the next screen opens.
     */
    private var editingCoupon: CouponListModel? = null
    private var isEditMode = false
    /**
     * Kept in a field so populateFromCoupon can detach it and then restore it on the lifetime
     * switch.
     */
    private var lifetimeListener: CompoundButton.OnCheckedChangeListener? = null
    // 1: required fields incomplete, 2: ready to continue
    private var submitButtonState: Int = 0
    /**
     * Copied into the model; in edit mode it follows the loaded coupon, and a null flag counts as
     * active.
     */
    private var isActive = true
    /**
     * Set from the currency flag; when true the currency symbol goes after a flat amount (suffix),
     * otherwise before it (prefix).
     */
    private var isUnlimitedCoupon = false
    private val gson = Gson()

    /**
     * Shared by all five inputs; each edit updates adornments in onTextChanged, then re-checks
     * submit readiness in afterTextChanged.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            updateSubmitButtonState()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        // Refreshes both currency labels first, so later toggling visibility only needs to pick
        // one.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            binding.discountCurrencySuffix.text = presenter.getDataManager().getCurrencySymbol()
            binding.discountCurrencyPrefix.text = presenter.getDataManager().getCurrencySymbol()

            // Finds which field changed by comparing the hash of each field's text with s; the
            // first match wins, and the date inputs match no branch.
            if (binding.discountAmount.text.hashCode() == s.hashCode()) {
                if (!s.isBlank() && binding.flatDiscount.isChecked) {
                    binding.discountAmount.setHint("")

                    // Example: flat mode, text "50", flag on shows the suffix label (amount then
                    // symbol); flag off shows the prefix label.
                    if (isUnlimitedCoupon) {
                        binding.discountCurrencySuffix.visibility = View.VISIBLE
                    } else {
                        binding.discountCurrencyPrefix.visibility = View.VISIBLE
                    }
                    binding.percentSymbol.visibility = View.GONE
                    binding.discountAmountError.visibility = View.GONE

                } else if (!s.isBlank() && binding.percentageDisc.isChecked) {
                    binding.discountAmount.setHint("")
                    binding.percentSymbol.visibility = View.VISIBLE
                    binding.discountCurrencyPrefix.visibility = View.GONE
                    binding.discountCurrencySuffix.visibility = View.GONE
                    binding.discountAmountError.visibility = View.GONE

                } else {
                    if (binding.flatDiscount.isChecked) {
                        binding.discountAmount.hint = getString(R.string.enter_discount_amount)
                    } else {
                        binding.discountAmount.hint = getString(R.string.enter_percent_discount_amount)
                    }
                    binding.percentSymbol.visibility = View.GONE
                    binding.discountCurrencyPrefix.visibility = View.GONE
                    binding.discountCurrencySuffix.visibility = View.GONE
                    binding.discountAmountError.visibility = View.GONE
                }

            } else if (binding.maxDiscount.text.hashCode() == s.hashCode()) {
                if (!s.isBlank()) {
                    binding.maxDiscountCurrency.text = presenter.getDataManager().getCurrencySymbol()
                    binding.maxDiscountCurrency.visibility = View.VISIBLE
                    binding.maxDiscountError.visibility = View.GONE

                } else {
                    binding.maxDiscountCurrency.visibility = View.GONE
                    binding.maxDiscountError.visibility = View.GONE
                }
            } else if (binding.minOrderAmount.text.hashCode() == s.hashCode()) {
                if (!s.isBlank()) {
                    binding.minOrderCurrency.text = presenter.getDataManager().getCurrencySymbol()
                    binding.minOrderCurrency.visibility = View.VISIBLE
                    binding.minOrderError.visibility = View.GONE

                } else {
                    binding.minOrderCurrency.visibility = View.GONE
                    binding.minOrderError.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Set when the start picker is opened.
     */
    private var startDateSelected: Boolean = false

    /**
     * Formatted text of the picked start day, written before the time is chosen.
     */
    private var startDate: String? = null


    /**
     * Returns the source unchanged, so numeric fields show the typed characters and never masking
     * dots.
     */
    class PlainTextTransformation : PasswordTransformationMethod() {
        override fun getTransformation(source: CharSequence, view: View): CharSequence {
            return source
        }
    }

    companion object {}

    /**
     * Order matters: binding, then injection (presenter and picker), then the toolbar title, which
     * edit mode overrides right after.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CouponCreateDiscountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        injectDependencies()
        setupToolbar()
        // Check if edit mode is requested
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)

        // Edit mode starts the async load; the fields are filled later by onCouponDetailsLoaded.
        if (isEditMode) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
            val couponCode = intent.getStringExtra("PARAM_COUPON_CODE") ?: ""
            presenter.fetchCouponDetails(couponCode)
        }

        // Needed before any amount is typed, because the watcher reads it to place the currency
        // symbol.
        isUnlimitedCoupon = ViewUtils.isEnabled(presenter.getDataManager().getCurrencyFlag())

        setupBottomSheet()
        initDateFormat()
        setupClickListeners()
        // Must be set before text is typed so the transformation applies from the first character.
        binding.minOrderAmount.transformationMethod = PlainTextTransformation()
        binding.discountAmount.transformationMethod = PlainTextTransformation()
        binding.maxDiscount.transformationMethod = PlainTextTransformation()

        // Registered after setupClickListeners wrote the start text, so that first write does not
        // go through the watcher.
        binding.startDateInput.addTextChangedListener(textWatcher)
        binding.endDateInput.addTextChangedListener(textWatcher)
        binding.minOrderAmount.addTextChangedListener(textWatcher)
        binding.discountAmount.addTextChangedListener(textWatcher)
        binding.maxDiscount.addTextChangedListener(textWatcher)

        // Runs once with the empty form, so the button starts grey and submitButtonState starts at
        // 1.
        updateSubmitButtonState()
        binding.maxDiscountLayout.visibility = View.GONE
        // Flat mode is the default, so the 9-digit limit applies until percentage is picked.
        setDiscountLengthFilter(true)

        binding.flatDiscount.setOnClickListener { onFlatDiscountClicked(it) }
        binding.percentageDisc.setOnClickListener { onPercentDiscountClicked(it) }
        binding.discountInfo.setOnClickListener { showBottomSheet(it) }
        binding.discountAmountLayout.setOnClickListener { focusDiscountInput(it) }
        // Kept in a field so the same listener instance can be re-attached after a programmatic
        // change.
        lifetimeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onLifetimeChecked(buttonView, isChecked)
        }
        binding.lifetimeSwitch.setOnCheckedChangeListener(lifetimeListener)
        binding.lifetimeLayout.setOnClickListener { onLifetimeToggleClicked(it) }
        binding.btnNext.setOnClickListener { onSubmitClicked(it) }

    }

    /**
     * When this screen is the only one in its task, back opens the login landing screen and
     * finishes, so the app does not just close.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            val intent = Intent(this, LoginLandingActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The toolbar up arrow behaves the same as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Built once and reused: the info icon shows it, and its apply button only dismisses it.
     */
    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        val bottomSheetView = layoutInflater.inflate(R.layout.coupon_bottom_create0, null)
        val applyButton = bottomSheetView.findViewById<Button>(R.id.tv_apply)!!
        applyButton.setOnClickListener { onBottomSheetApplyClicked(it) }
        bottomSheetDialog?.setContentView(bottomSheetView)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Uses DateUtils2.DATE_TIME_FORMAT with the device locale; only the startDate and endDate
     * strings are formatted with it.
     */
    private fun initDateFormat() {
        dateFormat = SimpleDateFormat(DateUtils2.DATE_TIME_FORMAT, Locale.getDefault())
    }

    private fun setupClickListeners() {
        // The start defaults to now, both on screen and in startTimeMillis, so a coupon can be
        // submitted without opening the start picker.
        binding.startDateInput.text = DateUtils2.DateTimeFormatter.formatDateTime(Calendar.getInstance().time.time)
        startTimeMillis = System.currentTimeMillis()
        binding.endDateInput.setOnClickListener { onEndTimeClicked(it) }
        binding.endDateIcon.setOnClickListener { onEndDateIconClicked(it) }
        binding.startDateInput.setOnClickListener { onStartDateClicked(it) }
        binding.startDateIcon.setOnClickListener { onStartDateIconClicked(it) }
    }

    /**
     * Flat amounts allow up to 9 digits; percentages allow 2, so the largest that can be typed is
     * 99.
     */
    private fun setDiscountLengthFilter(isFlatDiscount: Boolean) {
        if (isFlatDiscount) {
            binding.discountAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(9))
        } else {
            binding.discountAmount.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2))
        }
    }

    /**
     * Switching to flat clears every dependent input and error, hides the cap field and resets the
     * minimum order to 1.
     */
    private fun setFlatDiscountMode() {
        setDiscountLengthFilter(true)
        binding.discountLabel.text = getString(R.string.flat_discount_amount)
        binding.maxDiscountLayout.visibility = View.GONE
        binding.discountAmount.text.clear()
        binding.discountAmount.hint = getString(R.string.enter_discount_amount)
        binding.discountAmountError.visibility = View.GONE
        binding.maxDiscount.text.clear()
        binding.maxDiscountError.visibility = View.GONE
        binding.endDateInput.text.clear()
        binding.lifetimeSwitch.isChecked = false
        binding.endDateError.visibility = View.GONE
        // A minimum order of "1" with the cursor after it; clearFocus keeps the keyboard from
        // landing on it.
        binding.minOrderAmount.setText("1")
        binding.minOrderAmount.setSelection(1)
        binding.minOrderAmount.clearFocus()
        binding.minOrderError.visibility = View.GONE
        // The visible start, startTimeMillis and the start reference are all reset to now.
        val now = Calendar.getInstance()
        binding.startDateInput.text = DateUtils2.DateTimeFormatter.formatDateTime(now.time.time)
        startTimeMillis = now.timeInMillis
        selectedCalendar = now
    }

    /**
     * Same reset as flat mode, but with a 2-digit limit and the maximum-discount field shown.
     */
    private fun setPercentDiscountMode() {
        setDiscountLengthFilter(false)
        binding.maxDiscountLayout.visibility = View.VISIBLE
        binding.discountLabel.text = getString(R.string.discount_percent)
        binding.discountAmount.text.clear()
        binding.discountAmount.hint = getString(R.string.enter_discount_percent)
        binding.discountAmountError.visibility = View.GONE
        binding.maxDiscount.text.clear()
        binding.maxDiscountError.visibility = View.GONE
        binding.endDateInput.text.clear()
        binding.lifetimeSwitch.isChecked = false
        binding.endDateError.visibility = View.GONE
        binding.minOrderAmount.setText("1")
        binding.minOrderAmount.setSelection(1)
        binding.minOrderAmount.clearFocus()
        binding.minOrderError.visibility = View.GONE
        // Resets the start to now, the same as in flat mode.
        val now = Calendar.getInstance()
        binding.startDateInput.text = DateUtils2.DateTimeFormatter.formatDateTime(now.time.time)
        startTimeMillis = now.timeInMillis
        selectedCalendar = now
    }

    /**
     * Called by the presenter after fetchCouponDetails; a missing response, data or coupon shows
     * the generic error.
     */
    override fun onCouponDetailsLoaded(basicResponse: CouponBaseModel?) {
        val couponData = basicResponse?.data?.coupon
        if (couponData != null) {
            populateFromCoupon(couponData)
        } else {
            showError(R.string.something_went_wrong)
        }
    }

    /**
     * Result of validatePercentage: true opens the next screen, false shows the invalid-percent
     * message, null shows the generic error.
     */
    override fun onDiscountValidated(isValid: Boolean?) {
        if (isValid != null) {
            if (isValid) {
                openCreateCoupon()
            } else {
                showMessage(getString(R.string.invalid_percent_amount))
            }

        } else {
            showError(R.string.something_went_wrong)
        }
    }

    /**
     * Sends the model as JSON under PARAM_COUPON_BUNDLE; in edit mode PARAM_COUPON_CODE holds the
     * whole loaded coupon as JSON, not only its code.
     */
    private fun openCreateCoupon() {
        val intent = Intent(this, CreateCoupon::class.java).apply {
            putExtra("PARAM_COUPON_BUNDLE", gson.toJson(buildCouponModel()))
            putExtra("PARAM_EDIT_COUPON", isEditMode)
            if (isEditMode) {
                putExtra("PARAM_COUPON_CODE", gson.toJson(editingCoupon))
            }
        }
        startActivity(intent)
    }

// ------------------------ Click handlers ------------------------

    private fun onFlatDiscountClicked(view: View) {
        setFlatDiscountMode()
    }

    private fun onPercentDiscountClicked(view: View) {
        setPercentDiscountMode()
    }

    /**
     * Opens the prebuilt sheet from setupBottomSheet.
     */
    private fun showBottomSheet(view: View) {
        bottomSheetDialog?.show()
    }

    /**
     * Tapping anywhere in the amount box focuses the amount input and asks for the soft keyboard.
     */
    private fun focusDiscountInput(view: View) {
        binding.discountAmount.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.discountAmount, InputMethodManager.SHOW_IMPLICIT)
    }


    /**
     * Lifetime on puts the "unlimited" text in the end field and turns off the end icon; off
     * clears the text, which makes the form incomplete again.
     */
    private fun onLifetimeChecked(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            binding.endDateIcon.isEnabled = false
            binding.endDateInput.setText(getString(R.string.unlimited))
            Toast.makeText(
                this,
                getString(R.string.validity_set_lifetime),
                Toast.LENGTH_SHORT
            ).show()
            // A value of 0 means lifetime, and buildCouponModel sends it as "-1".
            endTimeMillis = 0L // Lifetime means no end time
        } else {
            binding.endDateIcon.isEnabled = true
            binding.endDateInput.setText("")
        }
        binding.endDateError.visibility = View.GONE
    }

    /**
     * Lets taps on the whole row toggle the switch, which then fires onLifetimeChecked.
     */
    private fun onLifetimeToggleClicked(view: View) {
        binding.lifetimeSwitch.isChecked = !binding.lifetimeSwitch.isChecked
    }

    /**
     * State 1 only shows errors on the fields that are blank or zero, then a toast. State 2 checks
     * the time order, then continues.
     */
    private fun onSubmitClicked(view: View) {
        if (submitButtonState == 1) {
            if (binding.discountAmount.text.toString().trim() == "") {
                binding.discountAmountError.visibility = View.VISIBLE
                binding.discountAmountError.text = getString(R.string.field_required)
            } else {
                // Assumes digit-only text; "0" or "00" shows the must-be-greater-than-zero error.
                if (binding.discountAmount.text.toString().trim().length > 0 && binding.discountAmount.text.toString().toInt() == 0) {
                    binding.discountAmountError.visibility = View.VISIBLE
                    binding.discountAmountError.text = getString(R.string.discount_should_greater_than_0)
                } else {
                    binding.discountAmountError.visibility = View.GONE
                }
            }
            // The cap is optional: an empty field is fine, only an explicit zero is flagged.
            if (binding.maxDiscount.text.toString().trim() != "" && binding.maxDiscount.text.toString().toInt() == 0) {
                binding.maxDiscountError.visibility = View.VISIBLE
                binding.maxDiscountError.text = getString(R.string.max_discount_should_greater_than_0)
            } else
                binding.maxDiscountError.visibility = View.GONE


            if (binding.startDateInput.text.toString().trim() == "") {
                binding.startDateError.visibility = View.VISIBLE

            } else {
                binding.startDateError.visibility = View.GONE
            }
            if (binding.endDateInput.text.toString().trim() == "") {
                binding.endDateError.visibility = View.VISIBLE

            } else {
                binding.endDateError.visibility = View.GONE
            }
            if (binding.minOrderAmount.text.toString().trim() != "" && binding.minOrderAmount.text.toString()
                    .toInt() == 0
            ) {
                binding.minOrderError.visibility = View.VISIBLE
                binding.minOrderError.text = getString(R.string.minimum_order_should_be_greater_0)
            } else
                binding.minOrderError.visibility = View.GONE
            // Shown on every state-1 tap, even when the per-field checks above found nothing.
            showToast(getString(R.string.enter_all_compulsory_fields))
        } else {
            // Lifetime skips the order check. Otherwise the end must be strictly later: start 1000
            // and end 1000 is rejected.
            var isValidEndDate = true
            if (!binding.endDateInput.text.toString().equals(getString(R.string.unlimited), ignoreCase = true)) {
                if (endTimeMillis <= startTimeMillis) {
                    showMessage(getString(R.string.end_time_should_be_after_start_time))
                    isValidEndDate = false
                }
            }
            if (isValidEndDate) {
                binding.discountAmountError.visibility = View.GONE
                binding.maxDiscountError.visibility = View.GONE
                binding.startDateError.visibility = View.GONE
                binding.endDateError.visibility = View.GONE
                binding.minOrderError.visibility = View.GONE
                // Flat amounts need no server check; percentages wait for onDiscountValidated
                // before opening the next screen.
                if (binding.flatDiscount.isChecked) {
                    openCreateCoupon()
                } else {
                    presenter.validatePercentage(binding.discountAmount.text.toString().toInt())
                }
            }
        }
    }

    /**
     * The icon and the text field open the same start picker.
     */
    private fun onStartDateIconClicked(view: View) {
        startDateSelected = true
        showStartDatePicker()
    }

    /**
     * While lifetime is on, taps on the end field do nothing.
     */
    private fun onEndTimeClicked(view: View) {
        if (!binding.lifetimeSwitch.isChecked) {
            showEndDatePicker()
        }
    }

    /**
     * The icon is already disabled while lifetime is on; this check also covers that case.
     */
    private fun onEndDateIconClicked(view: View) {
        if (!binding.lifetimeSwitch.isChecked) {
            showEndDatePicker()
        }
    }

    /**
     * Same as tapping the start icon.
     */
    private fun onStartDateClicked(view: View) {
        startDateSelected = true
        showStartDatePicker()
    }

    /**
     * The sheet's apply button only closes the sheet.
     */
    private fun onBottomSheetApplyClicked(view: View) {
        bottomSheetDialog?.dismiss()
    }

// ------------------------ Picker helpers ------------------------

    private fun showEndDatePicker() {

        // The title goes on the injected picker, while the dialog shown here is a new instance.
        datePickerDialogFragment.setTitle(getString(R.string.end_date))
        val calendar = Calendar.getInstance()
        // Opens on the start day, and setMinDate(startTimeMillis) blocks days before the start.
        val datePicker = DatePickerFragment().apply {
            setDate(
                selectedCalendar[Calendar.YEAR],
                selectedCalendar[Calendar.MONTH],
                selectedCalendar[Calendar.DAY_OF_MONTH]
            )
            setMinDate(startTimeMillis)
            setOnDateSetListener { year, month, dayOfMonth ->
                onEndDatePicked(calendar, year, month, dayOfMonth)
            }
        }
        datePicker.show(
            supportFragmentManager,
            DatePickerFragment.TAG
        )
    }

    /**
     * Ready only when every check for the checked mode passes; any failing check leaves the
     * labeled block early and falls through to state 1.
     */
    fun updateSubmitButtonState() {
        // A failing check runs return@checks, which leaves this block and reaches the grey-button
        // code below it.
        run checks@{
            if (binding.flatDiscount.isChecked) {
                if (binding.discountAmount.text.toString().trim() == "")
                    return@checks
                if (binding.startDateInput.text.toString().trim() == "")
                    return@checks
                if (binding.endDateInput.text.toString().trim() == "")
                    return@checks
                // A typed zero counts as incomplete, for example "0" in flat mode.
                if (binding.discountAmount.text.toString().trim().length > 0 && binding.discountAmount.text.toString().trim().toInt() == 0)
                    return@checks
                if (binding.minOrderAmount.text.toString().trim() != "" && binding.minOrderAmount.text.toString().trim()
                        .toInt() == 0
                )
                    return@checks
            }

            if (binding.percentageDisc.isChecked) {
                if (binding.discountAmount.text.toString().trim() == "")
                    return@checks
                if (binding.discountAmount.text.toString().trim().length > 0 && binding.discountAmount.text.toString().trim().toInt() == 0)
                    return@checks
                if (binding.maxDiscount.text.toString().trim() != "" && binding.maxDiscount.text.toString().trim().toInt() == 0)
                    return@checks
                if (binding.startDateInput.text.toString().trim() == "")
                    return@checks
                if (binding.endDateInput.text.toString().trim() == "")
                    return@checks
            }

            // Checked in both modes; with neither mode checked, this is the only check that
            // applies.
            if (binding.minOrderAmount.text.toString().trim() != "" && binding.minOrderAmount.text.toString().trim().toInt() == 0)
                return@checks

            // Success path: state 2, enabled button, primary background, then an early return so
            // the grey code below is skipped.
            submitButtonState = 2
            binding.btnNext.isEnabled = true
            binding.btnNext.background =
                ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
            return
        }

        // Only the state and background change here; isEnabled is left as it was.
        submitButtonState = 1
        binding.btnNext.background =
            ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
    }


    /**
     * Edit mode opens on the loaded coupon's start and uses it as the minimum date; create mode
     * uses now for both.
     */
    private fun showStartDatePicker() {
        datePickerDialogFragment.setTitle(getString(R.string.start_date))

        // If editing, set the selected start date in the picker
        val calendarToUse = if (isEditMode) {
            selectedCalendar  // This contains the coupon's start date
        } else {
            Calendar.getInstance()  // Default to the current date/time
        }

        // A new calendar for the picked date; it keeps the current time of day until the time
        // picker sets hour and minute.
        val calendar = Calendar.getInstance()
        datePickerDialogFragment.setDate(
            calendarToUse[Calendar.YEAR],
            calendarToUse[Calendar.MONTH],
            calendarToUse[Calendar.DAY_OF_MONTH]
        )
        datePickerDialogFragment.setMinDate(calendarToUse.timeInMillis)
        datePickerDialogFragment.setOnDateSetListener { year, month, dayOfMonth ->
            onStartDatePicked(calendar, year, month, dayOfMonth)
        }
        datePickerDialogFragment.show(
            supportFragmentManager,
            DatePickerFragment.TAG
        )
    }

    /**
     * Keeps the current time of day, stores the formatted date in startDate, then chains to the
     * start time picker.
     */
    private fun onStartDatePicked(calendar: Calendar, year: Int, month: Int, dayOfMonth: Int) {
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        startDate = dateFormat?.format(calendar.time)
        showTimePicker(true, calendar)

    }

    /**
     * Same as the start date flow, but stores endDate and opens the end time picker.
     */
    private fun onEndDatePicked(calendar: Calendar, year: Int, month: Int, dayOfMonth: Int) {
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        endDate = dateFormat?.format(calendar.time)
        showTimePicker(false, calendar)
    }

    /**
     * The start picker opens at the picked calendar's time. The end picker opens one minute after
     * selectedCalendar: a 10:30 start opens it at 10:31.
     */
    private fun showTimePicker(isStart: Boolean, calendar: Calendar) {
        val timePickerFragment = TimePickerFragment()

        if (isStart) {
            // Opens at the picked calendar's time
            timePickerFragment.setTime(
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                false
            )
            timePickerFragment.setOnTimeSetListener { hour, minute ->
                onStartTimeSet(calendar, isStart, hour, minute)
            }

        } else {
            // Defaults to one minute after the start time
            val startTimeCalendar = Calendar.getInstance().apply {
                timeInMillis = selectedCalendar.timeInMillis + 1000 * 60 * 1
            }
            timePickerFragment.setTime(
                startTimeCalendar[Calendar.HOUR_OF_DAY],
                startTimeCalendar[Calendar.MINUTE],
                false
            )
            timePickerFragment.setOnTimeSetListener { hour, minute ->
                onEndTimeSet(calendar, isStart, hour, minute)

            }
        }
        // Both branches share one show call; the tag is the same for start and end.
        timePickerFragment.show(
            supportFragmentManager,
            TimePickerFragment.TAG
        )
    }

    /**
     * Only create mode checks the time against now. On failure it shows a toast and reopens the
     * picker, and the chosen time is still applied below until a later pick replaces it.
     */
    private fun onStartTimeSet(calendar: Calendar, isStart: Boolean, hour: Int, minute: Int) {
        if (!isEditMode) {
            if (presenter.isBeforeCurrentTime(calendar, hour, minute)) {
                showToast(getString(R.string.start_date_shoule_be_after_current_time))
                showTimePicker(isStart, calendar)
            }
        }
        // Changing the time after the date completes the calendar, so startTimeMillis reflects
        // both choices.
        calendar[Calendar.HOUR_OF_DAY] = hour
        calendar[Calendar.MINUTE] = minute
        binding.startDateInput.text = DateUtils2.DateTimeFormatter.formatDateTime(
            calendar.time.time
        )
        // The end picker reads this calendar, so changing the start also moves the end default and
        // is the reference for the end-time check.
        selectedCalendar = calendar
        binding.startDateError.visibility = View.GONE

        // Set startTimeMillis
        startTimeMillis = calendar.timeInMillis
    }

    /**
     * The presenter compares the pick with selectedCalendar; if it is earlier it shows a toast and
     * reopens the picker, and the pick is still applied below.
     */
    private fun onEndTimeSet(calendar: Calendar, isStart: Boolean, hour: Int, minute: Int) {
        // Validate endTime > startTimeMillis
        if (presenter.isEndBeforeStart(calendar, selectedCalendar, hour, minute)) {
            // Show error - end time should be after start time
            showToast(getString(R.string.end_time_should_after_start))
            showTimePicker(isStart, calendar)
        }

        // Setting the text through the watcher updates the end field, so submit readiness is
        // re-checked.
        calendar[Calendar.HOUR_OF_DAY] = hour
        calendar[Calendar.MINUTE] = minute
        binding.endDateInput.setText(DateUtils2.DateTimeFormatter.formatDateTime(calendar.time.time))

        // Set endTimeMillis
        endTimeMillis = calendar.timeInMillis
        binding.endDateError.visibility = View.GONE
    }

    /**
     * Fills the model only when the amount, start and end fields are filled for the checked mode;
     * otherwise only isActive is set.
     */
    private fun buildCouponModel(): CouponCreateModel {
        couponModel = CouponCreateModel()

        if (binding.flatDiscount.isChecked) {

            // Flat model: amount as a float, start and end as epoch-millis strings, and a blank
            // minimum order sent as 1.
            if (binding.discountAmount.text.toString().trim() != "" &&
                binding.startDateInput.text.toString().trim() != "" &&
                binding.endDateInput.text.toString().trim() != ""
            ) {
                couponModel?.apply {
                    discountType = "FLAT"
                    creditMode = "DISCOUNT"
                    amount = binding.discountAmount.text.toString().toFloat()
                    startDateTime = startTimeMillis.toString()

                    // An end time of 0 (lifetime) is sent as -1
                    if (endTimeMillis > 0) {
                        endDateTime = endTimeMillis.toString()
                    } else {
                        endDateTime = "-1"
                    }

                    minimumCartValueAllowed =
                        if (binding.minOrderAmount.text.toString().trim().isBlank()) 1F else
                            binding.minOrderAmount.text.toString().toFloat()
                }
            }

        }
        if (binding.percentageDisc.isChecked) {

            if (binding.discountAmount.text.toString().trim() != "" &&
                binding.startDateInput.text.toString().trim() != "" &&
                binding.endDateInput.text.toString().trim() != ""
            ) {
                couponModel?.apply {
                    discountType = "PERCENTAGE"
                    creditMode = "DISCOUNT"
                    amount = binding.discountAmount.text.toString().toFloat()
                    // An empty cap is sent as -1.0; populateFromCoupon turns -1 back into an empty
                    // field.
                    maxAmount = if (binding.maxDiscount.text.toString().trim() != "") binding.maxDiscount.text.toString().toFloat() else -1.0f
                    startDateTime = startTimeMillis.toString()

                    // An end time of 0 (lifetime) is sent as -1
                    if (endTimeMillis > 0) {
                        endDateTime = endTimeMillis.toString()
                    } else {
                        endDateTime = "-1"
                    }

                    // Same default as flat mode: an empty minimum order is sent as 1.
                    minimumCartValueAllowed =
                        if (binding.minOrderAmount.text.toString().trim().isNotEmpty()) binding.minOrderAmount.text.toString()
                            .toFloat() else 1F
                }
            }

        }

        // Set after either branch, so an incomplete form still carries the active flag.
        couponModel?.isActive = isActive

        // couponModel was just assigned above, so this cast does not fail.
        return couponModel as CouponCreateModel
    }

    /**
     * Turns off enabled, focusable, touch focus and clickable, so the view can no longer be
     * changed.
     */
    fun disableView(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    /**
     * Sets the mode first, because setFlatDiscountMode and setPercentDiscountMode clear the
     * amount, cap, end date, lifetime and minimum order and reset the start to now; the values
     * below are written after that.
     */
    fun populateFromCoupon(coupon: CouponListModel) {
        editingCoupon = coupon  // keep this for later updates
        // 1. Discount type
        when (coupon.discountType) {
            "PERCENTAGE" -> {
                binding.percentageDisc.isChecked = true
                setPercentDiscountMode()
            }
            "FLAT" -> {
                binding.flatDiscount.isChecked = true
                setFlatDiscountMode()
            }
        }
        //Disable the view to prevent editing between the modes
        disableView(binding.percentageDisc)
        // Both mode buttons are locked, so an edit cannot switch the discount type.
        disableView(binding.flatDiscount)

        // Only an explicit false makes it inactive; null counts as active.
        isActive = coupon.isActive != false

        // 2. Discount amount
        coupon.amount?.let {
            // Stored amounts are rounded for display, so 12.6 is shown as 13; the field is then
            // locked.
            val discountAmount = it.toFloat().roundToInt()
            binding.discountAmount.setText("$discountAmount")
            disableView(binding.discountAmount)

            if (binding.flatDiscount.isChecked) {
                // Greys the locked amount's currency or percent label to match the disabled input.
                ImageLoader.setTextColor(binding.discountCurrencyPrefix, "#9e9e9e", "#9e9e9e")
            } else {
                ImageLoader.setTextColor(binding.percentSymbol, "#9e9e9e", "#9e9e9e")
            }
        }

        // 3. Start date & time
        val startDateMillis = coupon.startDateTime?.toLong() ?: 0L
        // A missing start becomes epoch 0; the same calendar becomes the start reference at the
        // end of this method.
        val startCalendar = Calendar.getInstance().apply { timeInMillis = startDateMillis }
        binding.startDateInput.text = DateUtils2.DateTimeFormatter.formatDateTime(startCalendar.time.time)

        // 4. End date & time
        val endDateMillis = coupon.endDateTime?.toLong() ?: 0L
        // -1 is the lifetime marker that buildCouponModel writes.
        Log.d("endTime", "check : $endDateMillis")
        if (endDateMillis == -1L) {
            // Detaches the listener so turning the switch on here shows no toast; it is
            // re-attached right after.
            binding.lifetimeSwitch.setOnCheckedChangeListener(null)
            binding.lifetimeSwitch.isChecked = true
            binding.endDateInput.setText("${getString(R.string.unlimited)}")
            binding.lifetimeSwitch.setOnCheckedChangeListener(lifetimeListener)
            endTimeMillis = 0L
        } else {
            val endCalendar = Calendar.getInstance().apply { timeInMillis = endDateMillis }
            binding.endDateInput.setText(DateUtils2.DateTimeFormatter.formatDateTime(endCalendar.time.time))
            endTimeMillis = endCalendar.timeInMillis
        }

        // Overwrites the 1 set by the mode switch, rounded, with the cursor placed at the end.
        coupon.minimumCartValueAllowed?.let {
            val minCartValue = it.toFloat().roundToInt()
            binding.minOrderAmount.setText("$minCartValue")
            binding.minOrderAmount.setSelection(binding.minOrderAmount.text.length)
        }

        // A stored cap of -1 means no cap and leaves the field empty.
        coupon.maxAmount?.let {
            val maxCartValue = it.toFloat().roundToInt()
            if (maxCartValue == -1) {
                binding.maxDiscount.setText("")
            } else {

                binding.maxDiscount.setText("$maxCartValue")
                binding.maxDiscount.setSelection(binding.maxDiscount.text.length)
            }
        }

        // Set last so the stored start replaces the "now" that the mode switch wrote.
        startTimeMillis = startCalendar.timeInMillis
        selectedCalendar = startCalendar
    }
}
