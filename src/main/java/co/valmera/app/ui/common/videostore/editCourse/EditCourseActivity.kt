package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TaxGstModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.MultipleValidityModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import databinding.ActivityEditCourseBinding
import databinding.ImageSheetBinding
import dialogs.ConfirmDialog
import editcourse.CourseEditView
import editcourse.MultipleValidityAdapter
import editcourse.MultipleValidityCallback
import editcourse.Presenter
import helpers.isFlagOn
import helpers.isTrue
import helpers.toVisibility
import utils.DateUtils2
import java.util.Calendar
import javax.inject.Inject

class EditCourseActivity : BaseActivity(), CourseEditView {

    companion object {
        fun createIntent(context: Context, courseId: Int, isReseller: Boolean, isShareable: Boolean): Intent {
            val intent = Intent(context, EditCourseActivity::class.java)
            intent.putExtra("PARAM_COURSE_ID", courseId)
            intent.putExtra("PARAM_IS_RESELLER", isReseller)
            intent.putExtra("PARAM_IS_SHAREABLE", isShareable)
            return intent
        }
    }

    private lateinit var binding: ActivityEditCourseBinding
    private var isFirstLoad: Boolean = false
    private var imageBottomSheet: BottomSheetDialog? = null
    private var categoryBottomSheet: BottomSheetDialog? = null
    private var expiryDateTypes: ArrayList<String>? = null
    private var categoriesAdapter: CategoriesAdapter? = null
    private var basePrice: Float = 0f
    private var calendar: Calendar? = null
    private var courseId: Int? = null
    private var finalPrice: Float = 0f
    private var overViewModel: GetOverviewModel.OverViewModel? = null
    private var handler: Handler? = null
    private var learnMoreUrl: String? = null
    private var courseSlug: String? = null
    private var courseUniqueId: String? = null
    private var isReseller: Boolean = false
    private var isShareable: Boolean = false
    private var isFreeCourse: Boolean = false
    private var courseSharingVisible: Boolean = false

    @Inject
    lateinit var presenter: Presenter<CourseEditView>

    private var multipleValidityAdapter: MultipleValidityAdapter? = null
    private var taxList: ArrayList<TaxGstModel> = ArrayList()
    /**
     * -1 marks that no category has been chosen yet; the paired original ids hold the same
     * sentinel until set.
     */
    private var selectedCategoryId: Int? = -1
    private var selectedSubCategoryId: Int? = -1
    private var validityType: Int = -1
    private var initialValidityType: Int = -1
    private var isListed: Boolean = true
    private var categoryNames: ArrayList<NameId> = ArrayList()
    private var subCategoryNames: ArrayList<NameId> = ArrayList()
    private var selectedCategory: NameId = NameId("", -1)
    private var categories: ArrayList<CategoryResponseModel.CategoryResponse> = ArrayList()
    private var subCategories: ArrayList<CategoryResponseModel.CategoryResponse> = ArrayList()
    private var resellPermissions: ArrayList<ResellPermissionModel> = ArrayList()
    /**
     * Fallback card image used whenever no custom image is set; onRemoveImageClicked restores this
     * same URL, so the remove option in the image sheet stays visible.
     */
    private var imageUrl: String? = "https://cdn.app-assets.example/cards-icon/default_course.png"
    private var imagePath: String = ""
    /**
     * Stays -1 until a duration is picked; onDurationSelected then stores the span in
     * milliseconds.
     */
    private var durationMillis: Long = -1L
    private var selectedSubCategory: NameId = NameId("", -1)
    private var selectedTax: TaxGstModel = TaxGstModel("", -1)
    private var selectedCategoryPosition: Int? = -1
    private var selectedSubCategoryPosition: Int? = -1
    /**
     * Passed to the plan screen only while the internet handling checkbox is unchecked, so a plan
     * edited while the box is checked is sent no handling charge.
     */
    private var handlingFactor: Float = 1.0f
    private var originalCategoryId: Int? = -1
    private var originalSubCategoryId: Int? = -1

    private val multipleValidityListener = object : MultipleValidityCallback {
        override fun onDeleteClicked(model: MultipleValidityModel) {
            trackEvent("multiple_validity_deleted")
            ConfirmDialog(
                this@EditCourseActivity,
                6,
                R.drawable.ic_close_cross_red_circle,
                getString(R.string.delete_plan_title),
                getString(R.string.are_you_sure_you_want_to_delete),
                getString(R.string.yes_continue),
                object : ConfirmDialog.OnConfirmListener {
                    // The adapter is refilled from the presenter after deleting, so the list shown
                    // always matches the presenter's copy rather than being edited in place.
                    override fun onConfirmClicked() {
                        presenter.deleteMultipleValidity(model)
                        multipleValidityAdapter?.updateList(presenter.getMultipleValidities())
                    }

                    override fun onCancelClicked() {}
                },
                false,
                "",
                true,
                true
            ).show()
        }

        override fun onEditClicked(model: MultipleValidityModel) {
            trackEvent("multiple_validity_edit_click")
            // The plan being edited is excluded from the existing plans list by its id, while an
            // add sends every current plan.
            val intent = Intent(this@EditCourseActivity, AddEditCoursePlanActivity::class.java)
                .putExtra("PARAM_INTENT_EXTRA", model)
                .putExtra("PARAM_IS_EDIT", true)
                .putExtra("PARAM_EXISTING_PLANS_LIST", getOtherValidities(model.id))
                .putExtra("PARAM_CURRENCY_SYMBOL", presenter.getOrganizationDetails()?.currencySymbol)
            if (!binding.layoutCourseDetails.checkboxInternetHandling.isChecked) {
                intent.putExtra("PARAM_INTERNET_HANDLING_CHARGES", handlingFactor)
            }
            editPlanLauncher.launch(intent)
        }

        override fun onAddClicked() {
            trackEvent("multiple_validity_option_added")
            val intent = Intent(this@EditCourseActivity, AddEditCoursePlanActivity::class.java)
                .putExtra("PARAM_IS_EDIT", false)
                .putExtra("PARAM_EXISTING_PLANS_LIST", getOtherValidities())
                .putExtra("PARAM_CURRENCY_SYMBOL", presenter.getOrganizationDetails()?.currencySymbol)
            if (!binding.layoutCourseDetails.checkboxInternetHandling.isChecked) {
                intent.putExtra("PARAM_INTERNET_HANDLING_CHARGES", handlingFactor)
            }
            editPlanLauncher.launch(intent)
        }
    }

    private val editPlanLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                trackEvent("multiple_validity_saved")
                val data = result.data
                // A missing result intent or missing flag counts as an edit, so the list is
                // refreshed even when no plan came back.
                val isEdit = data?.getBooleanExtra("PARAM_IS_EDIT", true) ?: true
                val plan = data?.getParcelableExtra<MultipleValidityModel>("PARAM_DATA")
                // On edit the list is refreshed even with a null plan; on add nothing happens
                // unless a plan was returned.
                if (isEdit) {
                    if (plan != null) {
                        presenter.updateMultipleValidity(plan)
                    }
                    multipleValidityAdapter?.updateList(presenter.getMultipleValidities())
                } else if (plan != null) {
                    presenter.addMultipleValidity(plan)
                    multipleValidityAdapter?.updateList(presenter.getMultipleValidities())
                }
            }
        }

    /**
     * The tax title, info and spinner share one condition: tax is checked and the organisation is
     * flagged international.
     */
    private fun onTaxCheckboxClicked() {
        binding.layoutCourseDetails.taxTitle.visibility = toVisibility(
            binding.layoutCourseDetails.checkboxTax.isChecked &&
                isFlagOn(presenter.getOrganizationDetails()?.isInternational)
        )
        binding.layoutCourseDetails.taxInfo.visibility = toVisibility(
            binding.layoutCourseDetails.checkboxTax.isChecked &&
                isFlagOn(presenter.getOrganizationDetails()?.isInternational)
        )
        binding.layoutCourseDetails.spinnerTax.visibility = toVisibility(
            binding.layoutCourseDetails.checkboxTax.isChecked &&
                isFlagOn(presenter.getOrganizationDetails()?.isInternational)
        )
        if (binding.layoutCourseDetails.checkboxTax.isChecked &&
            isFlagOn(presenter.getOrganizationDetails()?.isInternational)
        ) {
            // Preselect the 18% tax slab
            var selectedIndex = 0
            // No early exit, so the last slab with value 18 wins; if none matches the first entry
            // stays selected.
            taxList.forEachIndexed { index, tax ->
                if (tax.value == 18) {
                    selectedIndex = index
                }
            }
            binding.layoutCourseDetails.spinnerTax.setSelection(selectedIndex)
        }
    }

    private fun showImageOptions() {
        imageBottomSheet?.show()
    }

    private fun onScheduleClicked() {
        if (binding.layoutSchedule.switchSchedule.isChecked && binding.layoutSchedule.checkboxDate.isChecked) {
            showDatePicker()
        }
    }

    /**
     * Does nothing when there are no resell permissions to show; the result comes back under
     * request code 12323.
     */
    private fun openResellPermissions() {
        if (resellPermissions.isNotEmpty()) {
            val intent = Intent(this, CourseResellPermissionsActivity::class.java)
                .putParcelableArrayListExtra("PARAM_PERMISSIONS_LIST", resellPermissions)
                .putExtra("PARAM_TYPE", 1)
                .putExtra("PARAM_COURSE_ID", courseId)
            startActivityForResult(
                intent.putExtra("PARAM_COURSE_NAME", overViewModel?.overViewCourseModel?.details?.name),
                12323
            )
        }
    }

    private fun onDurationSelected(hours: Int, minutes: Int) {
        // Example: 1 hour 30 minutes gives (60 + 30) * 60000 = 5,400,000 ms. The product is
        // computed as Int before widening, so it overflows past roughly 596 hours.
        durationMillis = ((hours * 60 + minutes) * 60000).toLong()
        setPriceValue("$hours Hr :$minutes Min")
    }

    /**
     * The picked date is written into the calendar passed in, but the label is formatted from the
     * calendar field, so the two must be the same instance for the new date to show.
     */
    private fun onDateSelected(selected: Calendar, year: Int, month: Int, dayOfMonth: Int) {
        selected.set(Calendar.YEAR, year)
        selected.set(Calendar.MONTH, month)
        selected.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        binding.layoutCourseDetails.tvDate.text =
            DateUtils2.formatDate(calendar?.time, DateUtils2.DATE_FORMAT)
    }

    /**
     * Routes the click through the selector layout so both entry points share its click handler.
     */
    private fun onDateSelectorClicked() {
        binding.layoutCourseDetails.layoutDateSelector.performClick()
    }

    private fun onPickImageClicked() {
        imageBottomSheet?.dismiss()
        // The picker opens only when both storage and camera are already granted; otherwise both
        // are requested under code 346.
        if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") && hasPermission("android.permission.CAMERA")) {
            openFilePicker()
        } else {
            val permissions = presenter.getPermissionRequests(
                "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
            askPermissions(346, *permissions)
        }
    }

    /**
     * Clearing imagePath and resetting the URL means no custom image is uploaded, and the hint
     * reverts to the neutral grey recommendation.
     */
    private fun onRemoveImageClicked(textView: TextView) {
        imageBottomSheet?.dismiss()
        imagePath = ""
        imageUrl = "https://cdn.app-assets.example/cards-icon/default_course.png"
        binding.layoutCourseDetails.ivCourseImage.setImageDrawable(
            ContextCompat.getDrawable(this, R.drawable.course_placeholder)
        )
        showToast(textView.context.getString(R.string.image_removed_successfully))
        showImageFeedback(
            getString(R.string.recommended_image_edit_course_msg),
            R.color.color_666666,
            R.drawable.ic_info,
            R.color.color_666666
        )
    }

    private fun onImageSheetCancelClicked() {
        imageBottomSheet?.dismiss()
    }

    /**
     * The remove option is hidden only when imageUrl is null or empty.
     */
    private fun onImageSheetShown(sheetBinding: ImageSheetBinding) {
        if (imageUrl.isNullOrEmpty()) {
            sheetBinding.tvRemoveImage.visibility = View.GONE
        } else {
            sheetBinding.tvRemoveImage.visibility = View.VISIBLE
        }
    }

    private fun onCategorySheetCloseClicked() {
        categoryBottomSheet?.dismiss()
    }

    /**
     * Routes the click through the duration selector layout so both entry points share its click
     * handler.
     */
    private fun onDurationSelectorClicked() {
        binding.layoutCourseDetails.layoutDurationSelector.performClick()
    }

    /**
     * The displayed price is refreshed on every toggle, but the tax percent is recomputed only
     * when pricing is enabled and validityType is 3.
     */
    private fun onInternetHandlingChecked(isChecked: Boolean) {
        updatePriceDisplay()
        if (isTrue(presenter.getCourseModel().isPricingEnabled()) && validityType == 3) {
            // Checked means no handling charge (0), unchecked applies handlingFactor, which
            // matches the plan screen getting the factor only while the box is unchecked.
            onTaxPercentChanged(if (isChecked) 0f else handlingFactor)
        }
    }
}
