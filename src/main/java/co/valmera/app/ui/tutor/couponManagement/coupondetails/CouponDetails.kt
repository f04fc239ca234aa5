/*
 * Shows one coupon's details to a tutor and lets them change its status, delete it, share it and
 * edit its usage and order limits. onCreate injects the presenter, reads the coupon code and
 * editable flag from the intent, and asks for the details. The presenter answers through
 * onCouponDetailsFetched, which fills the views and sets the status, visibility and
 * course-selection fields that the click handlers read later. Edits go through bottom sheets that
 * check the entry against numbers currently shown on screen before calling the presenter. Results
 * come back through onCouponUsageUpdated and onCouponStatusUpdated, which toast and refetch so the
 * views and fields stay current.
 */
package co.valmera.app.ui.tutor.couponManagement.coupondetails

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponDetailResponse
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponStatusResponse
import co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses.CouponSelectedCourses
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlin.math.ceil
import utils.ViewUtils
import helpers.AppInfo
import utils.CurrencyFormatter
import utils.DateUtils2
import utils.FileUtils
import utils.ImageLoader
import dialogs.ConfirmDialog
import databinding.ActivityCouponDetailsBinding
import mvp.CouponDetailsPresenter
import mvp.CouponDetailsView

/**
 * Acts as the CouponDetailsView attached to the presenter; the overridden on... callbacks are how
 * the presenter reports fetched details and the outcome of updates.
 */
class CouponDetails : BaseActivity(), CouponDetailsView {
    private lateinit var binding: ActivityCouponDetailsBinding

    /**
     * Each sheet field is replaced by a fresh dialog every time its editor opens, and is kept so
     * that onCouponUsageUpdated can dismiss the sheet after a successful save.
     */
    private var editOverallUsageSheet : BottomSheetDialog? = null
    private var editUsagePerStudentSheet : BottomSheetDialog? = null
    private var editMinOrderValueSheet : BottomSheetDialog? = null
    /**
     * Filled from the response's getMinOrderValue; shown as the amount in all three edit sheets
     * and passed to the share helper.
     */
    private var couponValue: String? = null
    /**
     * The status flags stay null until the first details response arrives: onDeleteClicked does
     * nothing while isActive is null, and onStatusToggleClicked treats null as not active.
     */
    private  var isActive: Boolean? = null
    private  var isExpired: Boolean? = null
    private var isComingSoon: Boolean? = null
    private var isInactive: Boolean? = null
    private var couponCode: String? = null
    /**
     * Read from the launching intent; it gates the edit sheets, the Edit menu item, and the delete
     * and status buttons, and it is forwarded to the child screens.
     */
    private  var isEditable :Boolean = false
    /**
     * After a fetch this is "Private" only when the visibility type equals private, ignoring case;
     * any other type, including a missing one (which becomes the text "null"), gives "Public".
     */
    private var couponVisibility: String? = null
    /**
     * Holds "All" or "Few" after a fetch and decides which course screen openCourseDetails opens.
     */
    private var courseSelectionType: String? = null
    /**
     * Taken from the attribute at index 3 and forwarded to CouponCourseDetails.
     */
    var minimumCartValue : String? = null
    private var discountAmount:Float=0f
    private var couponName:String=""


    @Inject
    lateinit var presenter: CouponDetailsPresenter<CouponDetailsView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The presenter is injected inside setupPresenter, so this call must come before
        // updateShareButton and fetchCouponDetails use the presenter.
        setupPresenter()
        setupToolbar()

        // onNewIntent reads both extras again, so a new launch delivered to this instance reloads
        // a different coupon.
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        isEditable = intent.getBooleanExtra("PARAM_IS_EDITABLE",false)
        // The views are filled only when the presenter answers through onCouponDetailsFetched.
        presenter.fetchCouponDetails(couponCode)
        binding.tvViewHistory.setOnClickListener { openCouponHistory(it) }
        // Depends on the organization details, not on the coupon, so it can run before the coupon
        // response arrives.
        updateShareButton()
        binding.llMakeInactive.setOnClickListener { onStatusToggleClicked(it) }
        binding.llShareCoupon.setOnClickListener { showComingSoon(it) }
        binding.rlShareCoupon.setOnClickListener { shareCoupon(it) }
        binding.tvUsageTillDate.setOnClickListener { openUsageDetails(it) }
        binding.tvTotalStudents.setOnClickListener { openStudentDetails(it) }
        binding.llAssignedcourses.setOnClickListener { openCourseDetails(it) }
        binding.llMinimumOrderValue.setOnClickListener { onMinOrderValueClicked(it) }
        binding.usagePerStudent.setOnClickListener { onUsagePerStudentClicked(it) }
        binding.couponUsageLimit.setOnClickListener { onUsageLimitClicked(it) }
        binding.deleteLayout.setOnClickListener { onDeleteClicked(it) }

    }

    /**
     * When ViewUtils.isTrue accepts isGenericShare, the button takes the generic share style;
     * otherwise it takes the WhatsApp style. shareCoupon passes the same flag to the share helper,
     * using 0 when it is missing.
     */
    private fun updateShareButton(){
        if (ViewUtils.isTrue(presenter.getOrganizationDetails()?.isGenericShare)) {
            binding.rlShareCoupon.background = ContextCompat.getDrawable(this,R.drawable.bg_btn_primary)
            binding.tvShare.text = getString(R.string.share_this_coupon)
            binding.shareIcon.setImageResource(R.drawable.ic_generic_share)
        }
        else {
            binding.rlShareCoupon.background = ContextCompat.getDrawable(this,R.drawable.bg_btn_share_whatsapp)
            binding.tvShare.text = getString(R.string.share_on_whatsapp)
            binding.shareIcon.setImageResource(R.drawable.ic_whatsapp_outline)
        }
    }

    private fun setupToolbar() {
        binding.toolBar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.coupon_details)
    }

    private fun setupPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }


    /**
     * Expects epoch milliseconds as a decimal string. A null value gives null, and text that is
     * not a whole number makes toLong throw NumberFormatException.
     */
    private fun formatTimestamp(timestamp: String?): String? {
        return timestamp?.toLong()?.let { formatDateTime(it) }

    }
    /**
     * The date and the time are formatted separately in the default locale and then joined through
     * the two placeholders of the comma_separated_full_date_time template.
     */
    private fun formatDateTime(timestamp: Long): String{
        val date = Date(timestamp)
        val dateText = SimpleDateFormat(DateUtils2.PATTERN_DATE, Locale.getDefault())
        val timeText = SimpleDateFormat(DateUtils2.PATTERN_TIME, Locale.getDefault())
        return String.format(getString(R.string.comma_separated_full_date_time), dateText.format(date), timeText.format(date))
    }

    private fun openCouponHistory(view: View) {
        startActivity(Intent(this,CouponHistory::class.java)
            .apply {
                putExtra("PARAM_COUPON_CODE", couponCode)
            }
        )
    }

    /**
     * courseSelectionType is null before the first fetch, so that case takes the else branch.
     */
    private fun openCourseDetails(view: View) {
        if (courseSelectionType=="All"){
            startActivity(Intent(this, CouponCourseDetails::class.java).apply {
                putExtra("PARAM_COUPON_TYPE", "COUPON_DETAILS_SCREEN")
                putExtra("PARAM_MINIMUM_CART_VALUE",minimumCartValue)
            })
        } else {
            startActivity(Intent(this,CouponSelectedCourses::class.java).apply {
                putExtra("PARAM_COUPON_CODE", couponCode)
                putExtra("PARAM_IS_EDITABLE",isEditable)
            })
        }
    }

    private fun openUsageDetails(view: View) {
        startActivity(Intent(this,CouponUsageDetails::class.java)
            .apply {
                putExtra("PARAM_COUPON_CODE", couponCode)
            }
        )
    }

    /**
     * The store link carries the organization code, while couponValue, couponCode and the share
     * mode go to the share helper as separate arguments.
     */
    private fun shareCoupon(view: View) {
        val shareText = "${getString(R.string.app_name)} App : http://${getString(R.string.deeplink_base_url_org)}/app/store?orgCode=${AppInfo.getOrgCode()}"
        CurrencyFormatter.getInstance().share(this,shareText,couponValue,couponCode,presenter.getOrganizationDetails()?.isGenericShare ?: 0)
    }

    private fun showComingSoon(view: View) {
        showToast(getString(R.string.coming_soon))
    }

    /**
     * The argument is the target state: an active coupon is offered deactivation, while an
     * inactive or not-yet-loaded (null) coupon is offered activation.
     */
    private fun onStatusToggleClicked(view: View) {
        if (isActive==true)
            showActiveStatusDialog(false)
        else
            showActiveStatusDialog(true)
    }

    /**
     * Only an active coupon is refused deletion, and nothing happens until a fetch has set
     * isActive.
     */
    private fun onDeleteClicked(view: View) {
        isActive?.let {
            if (it) showCannotDeleteDialog() else showDeleteConfirmDialog()
        }
    }

    /**
     * Public coupons open the student selection screen, flagged as coming from details; private
     * coupons open the list of assigned students for this code.
     */
    private fun openStudentDetails(view : View){
        if (couponVisibility=="Public") {
            startActivity(Intent(this,CouponStudentSelection::class.java)
                .apply {
                    putExtra("COUPON_DETAILS_SCREEN",true)
                }
            )
        }
        else {
            startActivity(Intent(this,CouponStudentDetails::class.java)
                .apply {
                    putExtra("PARAM_COUPON_CODE",couponCode)
                    putExtra("PARAM_IS_EDITABLE",isEditable)
                })
        }
    }

    /**
     * The parameter shadows the field and means the requested new state. The same word fills both
     * the question and the uppercase button label, and the outcome returns through
     * onCouponStatusUpdated.
     */
    private fun showActiveStatusDialog(isActive: Boolean){
        val activeInactiveStr = if (isActive) getString(R.string.active_small) else getString(R.string.inactive_small)
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.sure_to_make_coupon_active_inactive) +" "+couponCode + " " +activeInactiveStr+"?")
            .setCancelable(false)
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog?.dismiss()
            }
            .setPositiveButton(getString(R.string.make_active_inactive, activeInactiveStr.uppercase())) { dialog, _ ->
                presenter.updateStatus(couponCode, isActive)
                dialog?.dismiss()
            }
            .create()
            .apply {
                if (!isShowing) {
                    show()
                }
            }
    }

    /**
     * On confirm, deletion is requested and the listing screen is started straight away, without
     * waiting for onCouponStatusUpdated to report the result.
     */
    private fun showDeleteConfirmDialog(){
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.sure_to_delete_coupon, couponCode))
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog?.dismiss()
            }
            .setPositiveButton(R.string.delete) { dialog, _ ->
                presenter.deleteCoupon(couponCode)
                startActivity(Intent(this, CouponListing::class.java))
                dialog?.dismiss()
            }
            .create()
            .apply {
                if (!isShowing) {
                    show()
                }
            }
    }

    private fun showCannotDeleteDialog() {
        val title = getString(R.string.cannot_delete_coupon)
        val message = getString(R.string.your_coupon_code_is_active_visible)
        val buttonText = getString(R.string.okay)
        // Informational dialog with one button; CouponDialogCallback ignores both clicks.
        val dialog = ConfirmDialog(this, 1, R.drawable.ic_close_cross_red_circle, title, message, buttonText, CouponDialogCallback(), false, "", false)
        dialog.setCancelable(false)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }






    /**
     * The single generic menu item is relabelled as Edit, and onPrepareOptionsMenu decides later
     * whether it is visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.edit)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // isEditable can change in onNewIntent, so the menu follows the value at the moment it is
        // prepared.
        menu?.findItem(R.id.option_1)?.isVisible = isEditable
        return true
    }

    /**
     * Re-reads the code and editable flag from the new intent; a missing flag defaults to false
     * before the details are fetched again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        couponCode = intent?.getStringExtra("PARAM_COUPON_CODE")
        isEditable = intent?.getBooleanExtra("PARAM_IS_EDITABLE",false) ?: false
        presenter.fetchCouponDetails(couponCode)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
                }

            R.id.option_1 -> {
                // Opens the coupon creation flow in edit mode for the current code.
                startActivity(Intent(this, CouponCreateDiscountType::class.java).apply {
                    putExtra("PARAM_EDIT_COUPON",true)
                    putExtra("PARAM_COUPON_CODE",couponCode)
                })
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Back always starts the coupon listing and closes this screen, instead of returning to
     * whichever activity came before.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, CouponListing::class.java))
        finish()
    }

    /**
     * The sheets use this to lock the input while "unlimited" is checked; enableView sets the same
     * four flags back to true.
     */
    private fun disableView(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    private fun enableView(view: View) {
        view.isEnabled = true
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true
    }

    /**
     * A null response is ignored. Otherwise every view is refreshed from data, and the status
     * flags and selection fields read by the click handlers are recomputed.
     */
    override fun onCouponDetailsFetched(response: CouponDetailResponse?) {
        response?.let { detailsResponse ->
            val data = detailsResponse.getData()
            couponValue = data?.getMinOrderValue()
            // With no tag, the tag view is hidden; with a tag, its text and background colour come
            // from the tag, and black is passed as the default.
            data?.getCouponCodeTag()?.let { couponCodeTag ->
                binding.tagText.visibility = View.VISIBLE
                binding.tagText.text = couponCodeTag.tag
                ImageLoader.setTextColorOrDefault(binding.tagText, couponCodeTag.bgColor, "#000000")
            } ?: run {
                binding.tagText.visibility = View.GONE
            }
            data?.let { discountAmount = it.getAmount() }

            data?.getName()?.let {
                couponName = it
            }
            binding.minOrderValue.text = data?.getCouponValue()
            binding.couponCode.text = data?.getMinOrderValue()
            binding.visibility.text=data?.getVisibility()?.getTitle()
            ImageLoader.setTextColorOrDefault(binding.visibility,data?.getVisibility()?.getColor(),"#99000000")
            binding.expiryTag.text = data?.getStatusInfo()?.getTitle()
            // A missing status colour falls back to the literal green hex, and a malformed colour
            // string makes Color.parseColor throw IllegalArgumentException.
            ImageLoader.tintBackground(binding.viewTransparent.background,Color.parseColor(data?.getStatusInfo()?.getBgColor() ?: "#52B062"))
            binding.couponLabel.text=data?.getLabel()
            binding.applyon.text ="${data?.getCourseSelectionType()?.getCountText()} : "
            binding.assignedCourses.text = data?.getCourseSelectionType()?.getCount()

            // The server status is compared with localized caps strings, so each flag is true only
            // on an exact match; isExpired covers both the expired and the exhausted strings.
            isActive = data?.getStatusInfo()?.getStatus()==getString(R.string.active_caps)
            isExpired = data?.getStatusInfo()?.getStatus() == getString(R.string.expired_caps) || data?.getStatusInfo()?.getStatus() == getString(R.string.exhausted_caps)
            isComingSoon = data?.getStatusInfo()?.getStatus() == getString(R.string.coming_soon_caps)
            isInactive =data?.getStatusInfo()?.getStatus() == getString(R.string.inactive_caps)
            // Either spelling of All in the attribute at index 2 counts as "All"; anything else,
            // including a missing value, becomes "Few".
            courseSelectionType = if (data?.getAttributes()?.get(2)?.getValue() == "All" || data?.getAttributes()?.get(2)?.getValue() == "ALL") "All" else "Few"
            couponVisibility= if (!data?.getVisibility()?.getType().toString().equals("Private",true)) "Public" else "Private"

            // Each of the four status blocks below changes visibility only for its own status; if
            // none matches, the views keep the state from the layout or from the previous fetch.
            // Expired and coming-soon coupons hide every share, assign and status control, leaving
            // only delete, and only for editors.
            if (isExpired==true) {
                binding. deleteLayout.visibility = if (isEditable) View.VISIBLE else View.GONE
                binding.llMakeInactive.visibility = View.GONE
                binding.rlShareCoupon.visibility = View.GONE
                binding.llViewAssign.visibility = View.GONE
                binding.llShareCoupon.visibility = View.GONE

            }

            if (isComingSoon==true) {
                binding.deleteLayout.visibility = if (isEditable) View.VISIBLE else View.GONE
                binding.llMakeInactive.visibility = View.GONE
                binding.rlShareCoupon.visibility = View.GONE
                binding.llViewAssign.visibility = View.GONE
                binding.llShareCoupon.visibility = View.GONE
            }

            // Active coupons keep sharing and assignment visible for everyone; editors also get
            // the toggle labelled "make inactive" and the delete button.
            if (isActive==true) {
                if (isEditable){
                    val makeInactiveDrawable = FileUtils.loadDrawable(R.drawable.make_inactive, this)
                    binding.llMakeInactive.visibility = View.VISIBLE
                    binding.viewInactive.background = makeInactiveDrawable
                    binding.tvInactive.text = getString(R.string.make_inactive)
                    binding.deleteLayout.visibility = View.VISIBLE
                }
                else {
                    binding. deleteLayout.visibility = View.GONE
                    binding.llMakeInactive.visibility = View.GONE
                }
                binding.rlShareCoupon.visibility = View.VISIBLE
                binding.llViewAssign.visibility = View.VISIBLE
            }

            // Inactive coupons mirror the active case with the toggle labelled "make active", but
            // sharing and assignment are hidden.
            if (isInactive==true) {
                if(isEditable){
                    val makeActiveDrawable = FileUtils.loadDrawable(R.drawable.make_active, this)
                    binding.llMakeInactive.visibility = View.VISIBLE
                    binding.viewInactive.background = makeActiveDrawable
                    binding.tvInactive.text = getString(R.string.make_active)
                    binding. deleteLayout.visibility = View.VISIBLE
                }
                else{
                    binding.llMakeInactive.visibility = View.GONE
                    binding. deleteLayout.visibility = View.GONE
                }
                binding.rlShareCoupon.visibility = View.GONE
                binding.llViewAssign.visibility = View.GONE
                binding.llShareCoupon.visibility = View.GONE
            }

            binding.expiryDate.text = formatTimestamp(data?.getExpiryDate())
            // The value -1 shows the unlimited label; any other value goes through formatTimestamp
            // as epoch milliseconds.
            binding.usagelimit.text = if (data?.getUsageLimit() == "-1") {
                getString(R.string.unlimited_in_coupon)
            } else {
                formatTimestamp(data?.getUsageLimit())
            }
            // Attributes are read by fixed indexes 0 to 5, each filling a title and value pair.
            // The edit sheets and validators later read these views back instead of the response,
            // so they see whatever was last displayed.
            binding.kycUsagePerStudentTitle.text = data?.getAttributes()?.get(0)?.getKey()
            binding.kycStudentPerUsage.text = data?.getAttributes()?.get(0)?.getValue()
            binding.kycUsageTillDateTitle.text = data?.getAttributes()?.get(1)?.getKey()
            binding.kycUsageTillDate.text = data?.getAttributes()?.get(1)?.getValue()
            binding.kycMinimumOrderValueTitle.text = data?.getAttributes()?.get(2)?.getKey()
            binding.kycMinimumOrderValue.text = data?.getAttributes()?.get(2)?.getValue()
            minimumCartValue = data?.getAttributes()?.get(3)?.getValue()
            binding.motTitle.text = data?.getAttributes()?.get(3)?.getKey()
            binding.kycMotAmount.text = data?.getAttributes()?.get(3)?.getValue()
            binding.kycTotalStudentsTitle.text = data?.getAttributes()?.get(4)?.getKey()
            binding.kycTotalStudents.text = data?.getAttributes()?.get(4)?.getValue()
            binding.kycRemainingUsageTitle.text = data?.getAttributes()?.get(5)?.getKey()
            binding.kycRemainingUsage.text = data?.getAttributes()?.get(5)?.getValue()

        }
    }

    /**
     * When isSuccess is true, the response is handled as a delete result: a true isDeleted toasts
     * and refetches, while false or missing shows a generic error. Otherwise it is handled as a
     * status change.
     */
    override fun onCouponStatusUpdated(statusResponse: CouponStatusResponse?,isSuccess : Boolean?,isActivated: Boolean) {
        if (isSuccess == true) {
            statusResponse?.getData()?.isDeleted?.let { isDeleted ->
                if (isDeleted) {
                    showToast(getString(R.string.coupon_code_deleted))
                    presenter.fetchCouponDetails(couponCode)
                } else {
                    showToastRes(R.string.something_went_wrong)
                }
            } ?: run {
                showToastRes(R.string.something_went_wrong)
            }
        } else {
            statusResponse?.getData()?.let { data ->
                if (data.isActive?.let { isActivated.let {
                        if(it) showToast(getString(R.string.coupon_activated)) else showToast(
                            getString(R.string.coupon_inactivated)
                        )
                    }
                        presenter.fetchCouponDetails(couponCode) }!=null) {
                    // Handled inside the let block above
                } else {
                    showToastRes(R.string.something_went_wrong)
                }
            } ?: run {
                showToastRes(R.string.something_went_wrong)
            }

        }
    }




    /**
     * Non-editors only get a toast. Editors get a newly built sheet each time, so its prefilled
     * values match the current views.
     */
    private fun onUsageLimitClicked(it: View?) {
        if(isEditable) {
            buildUsageLimitSheet(couponValue)
            editOverallUsageSheet?.show()
        }
        else showToast(getString(R.string.coupon_created_by_other_tutor))
    }

    /**
     * The parameter shadows the couponValue field with the same value. The peek height is set to
     * the full screen height so the sheet opens fully expanded.
     */
    private fun buildUsageLimitSheet(couponValue: String?) {
        editOverallUsageSheet = BottomSheetDialog(this)
        val view: View = layoutInflater.inflate(R.layout.coupon_bottomsheet_editoverallusage, null)
        editOverallUsageSheet?.setContentView(view)
        editOverallUsageSheet?.behavior?.let { behavior ->
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            behavior.setPeekHeight(metrics.heightPixels, false)
        }
        val tvSave: Button = view.findViewById(R.id. tvSave)!!
        val editText: EditText = view.findViewById(R.id.value)!!
        val tvAmount: TextView = view.findViewById(R.id.amount)!!
        val tvCouponCode: TextView = view.findViewById(R.id.couponCode)!!
        val unlimitedCheckbox: CheckBox = view.findViewById(R.id.unlimitedCheckbox)!!
        val tvUnlimited: TextView = view.findViewById(R.id.tvUnlimited)!!

        // The prefill comes from the total-students view; if that view shows the no-limit text,
        // ignoring case, the sheet starts in unlimited mode with the field locked.
        if (binding.kycTotalStudents.text.toString().equals(getString(R.string.no_limit), true)) {
            editText.setText(getString(R.string.unlimited_in_coupon))
            disableView(editText)
            unlimitedCheckbox.isChecked = true
        }
        else
        {
            editText.setText(binding.kycTotalStudents.text.toString())
            enableView(editText)
        }
        editText.setSelection(editText.text.length)
        tvUnlimited.setOnClickListener {
            unlimitedCheckbox.isChecked = !unlimitedCheckbox.isChecked
        }
        // Unchecking clears the field so the unlimited label is not left behind as input.
        unlimitedCheckbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                editText.setText(getString(R.string.unlimited_in_coupon))
                disableView(editText)
            }
            else {
                editText.setText("")
                enableView(editText)
            }
        }
        tvAmount.text = couponValue
        tvCouponCode.text = couponCode

        // When unlimited is checked, save sends -1. Otherwise a non-blank entry is parsed with
        // toInt, which throws NumberFormatException on text that is not a whole number, and it is
        // sent only if validateCouponUsageLimit accepts it. The sheet closes only through
        // onCouponUsageUpdated or the cross.
        tvSave.setOnClickListener {
            if (!unlimitedCheckbox.isChecked) {
                if (editText.text.toString().trim() != "") {
                    if (validateCouponUsageLimit(editText.text.toString().toInt()))
                        presenter.updateUsageLimit(couponCode, editText.text.toString().toInt())
                }
                else  showToast(getString(R.string.coupon_usage_minit_should_not_empty))
            }
            else
                presenter.updateUsageLimit(couponCode, -1)
        }
        val tvCross : ImageView = view.findViewById(R.id.tvCross)!!
        tvCross.setOnClickListener {
            editOverallUsageSheet?.dismiss()
        }
    }

    private fun onUsagePerStudentClicked(it: View?) {
        if(isEditable) {
            buildUsagePerStudentSheet(couponValue)
            editUsagePerStudentSheet?.show()
        }
        else showToast(getString(R.string.coupon_created_by_other_tutor))
    }

    /**
     * Same structure as the usage-limit sheet, but the prefill and the no-limit check come from
     * the remaining-usage view.
     */
    private fun buildUsagePerStudentSheet(couponValue: String?) {
        editUsagePerStudentSheet = BottomSheetDialog(this)
        val view: View = layoutInflater.inflate(R.layout.coupon_botomsheet_edit_usageperstudent, null)
        editUsagePerStudentSheet?.setContentView(view)
        editUsagePerStudentSheet?.behavior?.let { behavior ->
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            behavior.setPeekHeight(metrics.heightPixels, false)
        }
        val tvSave: Button = view.findViewById(R.id. tvSave)!!
        val editText: EditText = view.findViewById(R.id.value)!!
        val tvAmount: TextView = view.findViewById(R.id.amount)!!
        val tvCouponCode: TextView = view.findViewById(R.id.couponCode)!!
        val unlimitedCheckbox: CheckBox = view.findViewById(R.id.unlimitedCheckbox)!!
        val tvUnlimited: TextView = view.findViewById(R.id.tvUnlimited)!!
        tvAmount.text = couponValue
        tvCouponCode.text = couponCode
        if (binding.kycRemainingUsage.text.toString().equals(getString(R.string.no_limit), true)) {
            editText.setText(getString(R.string.unlimited_in_coupon))
            disableView(editText)
            unlimitedCheckbox.isChecked = true
        }
        else
        {
            editText.setText(binding.kycRemainingUsage.text.toString())
            enableView(editText)
        }
        tvUnlimited.setOnClickListener {
            unlimitedCheckbox.isChecked = !unlimitedCheckbox.isChecked
        }
        editText.setSelection(editText.text.length)
        unlimitedCheckbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                editText.setText(getString(R.string.unlimited_in_coupon))
                disableView(editText)
            }
            else {
                editText.setText("")
                enableView(editText)
            }
        }
        // Unlimited per student is accepted only when the total-students view also shows no limit;
        // for example, if that view shows 50, checking unlimited is refused with a toast. A typed
        // entry must pass validateUsagePerStudent.
        tvSave.setOnClickListener {
            if (!unlimitedCheckbox.isChecked) {
                if (editText.text.toString().trim() != "") {
                    if (validateUsagePerStudent(editText.text.toString().toInt()))
                        presenter.updateUsagePerStudent(couponCode, editText.text.toString().toInt())
                } else {
                    showToast(getString(R.string.usage_per_student_should_not_empty))
                }
            }
            else {
                if (binding.kycTotalStudents.text.toString().trim().equals(getString(R.string.no_limit), true))
                    presenter.updateUsagePerStudent(couponCode, -1)
                else
                    showToast(getString(R.string.usage_per_student_should_not_be_greater_than_coupon_usage))
            }
        }
        val tvCross : ImageView = view.findViewById(R.id.tvCross)!!
        tvCross.setOnClickListener {
            editUsagePerStudentSheet?.dismiss()
        }
    }

    private fun onMinOrderValueClicked(it: View?) {
        if(isEditable) {
            buildMinOrderValueSheet(couponValue)
            editMinOrderValueSheet?.show()
        }
        else showToast(getString(R.string.coupon_created_by_other_tutor))
    }

    /**
     * Unlike the other two sheets there is no unlimited option, and the field is prefilled from
     * the kycMotAmount view.
     */
    private fun buildMinOrderValueSheet(couponValue: String?) {
        editMinOrderValueSheet = BottomSheetDialog(this)
        val view: View = layoutInflater.inflate(R.layout.coupon_botomsheet_edit_minimumordervalue, null)
        editMinOrderValueSheet?.setContentView(view)
        editMinOrderValueSheet?.behavior?.let { behavior ->
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            behavior.setPeekHeight(metrics.heightPixels, false)
        }
        val editText: EditText = view.findViewById(R.id.value)!!
        val tvamount : TextView = view.findViewById(R.id.amount)!!
        val couponcode : TextView = view.findViewById(R.id.couponCode)!!
        val tvSave : Button = view.findViewById(R.id.tvSave)!!
        tvamount.setText(couponValue)
        couponcode.setText(couponCode)
        editText.setText(binding.kycMotAmount.text.toString())
        editText.setSelection(editText.text.length)
        // A blank entry only shows a toast. For example, "0.4" rounds up to 1 and passes, while
        // "0" stays 0 and is refused; the unrounded float is what gets sent.
        tvSave.setOnClickListener {
            if (!editText.text.toString().trim().isBlank()){
                // The entry is parsed as a Float, the same type as the value sent, and rounded up
                // for the check.
                if(validateMinOrderValue(ceil(editText.text.toString().toFloat()).toInt()))
                    presenter.updateMinOrderValue(couponCode,editText.text.toString().toFloat())
            }
                else
                showToast(getString(R.string.min_order_value_not_be_empty))
        }
        val tvCross : ImageView = view.findViewById(R.id.tvCross)!!
        tvCross.setOnClickListener {
            editMinOrderValueSheet?.dismiss()
        }

    }

    /**
     * Checks the new overall limit against the remaining-usage view. If that view shows no limit,
     * every value is refused; otherwise 0 is refused, and so is any value below the view's number.
     * Example: with the view showing 5, entering 3 is refused, while 5 or 8 passes. The view's
     * text must parse as an Int.
     */
    private fun validateCouponUsageLimit(couponUsageLimit:Int):Boolean{
        return if (binding.kycRemainingUsage.text.toString().trim().equals(getString(R.string.no_limit), true)){
            showToast(getString(R.string.coupon_usage_limit_not_be_lesser_than_usage_per_student))
            false
        }
        else {
            if (couponUsageLimit == 0) {
                showToast(getString(R.string.coupon_usage_not_be_0))
                return false
            }
            else {
                return if (binding.kycRemainingUsage.text.toString().toInt() > couponUsageLimit) {
                    showToastRes(R.string.coupon_usage_limit_not_be_lesser_than_usage_per_student)
                    return false
                }
                else true
            }
        }
    }

    /**
     * Only 0 is refused here. The caller has already rounded up, so any positive fraction passes,
     * and so does any other non-zero value, negatives included.
     */
    private fun validateMinOrderValue(minOrderValue:Int):Boolean{
        if (minOrderValue==0){
            showToast(getString(R.string.min_order_value_not_0))
            return false
        }
        return true
    }

    /**
     * Refuses 0. When the total-students view shows no limit, any other value passes; otherwise
     * the entry may not exceed that view's number. Example: with a total of 10, entering 12 is
     * refused and entering 10 passes.
     */
    private fun validateUsagePerStudent(usagePerStudent:Int):Boolean{
        if (usagePerStudent==0) {
            showToast(getString(R.string.usqage_should_not_0))
            return false
        }
        else {
            return if (binding.kycTotalStudents.text.toString().trim().equals(getString(R.string.no_limit), true))
                true
             else {
                 if (binding.kycTotalStudents.text.toString().toInt() < usagePerStudent) {
                    showToastRes(R.string.usage_per_student_should_not_be_greater_than_coupon_usage)
                    return false
                } else
                    true
             }
        }
    }


    /**
     * Success is judged by a non-null isActive in the response data, whatever the request type.
     * The matching sheet is dismissed and the details are refetched, so the views read by the
     * validators are current. An unknown requestType still refetches, but shows no toast.
     */
    override fun onCouponUsageUpdated(
        statusResponse: CouponStatusResponse?,
        requestType: Int
    ) {
        if (statusResponse?.getData()?.isActive != null){
            // 0: minimum order value, 1: coupon usage limit, 2: usage per student
            when(requestType){
                0 -> {
                    editMinOrderValueSheet?.dismiss()
                    showToast(getString(R.string.min_order_value_updated))
                }
                1 -> {
                    editOverallUsageSheet?.dismiss()
                    showToast(getString(R.string.coupon_usage_limit_updated))
                }
                2 -> {
                    editUsagePerStudentSheet?.dismiss()
                    showToast(getString(R.string.usage_per_student_updated))
                }
            }
            presenter.fetchCouponDetails(couponCode)

        }
        else
            showToastRes(R.string.something_went_wrong)
    }

    companion object
}
