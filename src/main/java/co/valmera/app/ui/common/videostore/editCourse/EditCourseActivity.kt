/*
 * Edits an existing course: it loads the course's details through the injected presenter, fills a
 * form with several sections and sends the edited values back as one JSON body. onCreate reads the
 * intent extras, attaches the presenter, and then runs setupUi and fetchDetails. The presenter
 * answers through the CourseEditView callbacks, mainly showOverview, which fills every section and
 * ends by taking a readFormFields snapshot of the loaded state. Saving runs onSaveButtonClicked,
 * onSaveClicked, validateAndSubmit, validateInputs, validateRestrictions and saveCourse in turn,
 * and each stops at its first failed check. validityType, handlingFactor, effectivePrice and
 * isAllowed are shared state: the dropdown and price code write them, and validation and saving
 * read them.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TaxGstModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.MultipleValidityModel
import co.valmera.app.data.model.videostore.course.PlanValidity
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.SharedPermission
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import constants.AppConstants
import databinding.ActivityEditCourseBinding
import databinding.BottomSheetImageBinding
import dialogs.ConfirmDialog
import helpers.isFlagOn
import helpers.isTrue
import helpers.toVisibility
import analytics.Analytics
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import droidninja.filepicker.FilePickerBuilder
import editcourse.CourseEditView
import editcourse.MultipleValidityAdapter
import editcourse.MultipleValidityCallback
import editcourse.Presenter
import viewextensions.asBoolean
import viewextensions.hide
import viewextensions.isEqualTo
import viewextensions.isFeatureEnabled
import viewextensions.isValid
import viewextensions.show
import droidninja.filepicker.models.sort.SortingTypes
import helpers.DrawableUtils
import helpers.ExceptionLogger
import helpers.ImageLoader
import helpers.TimeUtils
import pickers.DatePickerFragment
import pickers.TimePickerFragment
import upload.UploadCallback
import utils.AttachmentUploadTask
import utils.CurrencyFormatter
import utils.DateUtils2
import utils.FileUtils2
import utils.ViewUtils

/**
 * The presenter pushes results back through CourseEditView. showOverview fills the form, V1 fills
 * the tax spinner, Ta stores the organisation's category list and Oa shows a message and finishes
 * with RESULT_OK. Each of these runs only when the presenter calls it, so fields they set keep
 * their defaults until then.
 */
class EditCourseActivity : BaseActivity(), CourseEditView {
    private lateinit var binding: ActivityEditCourseBinding
    private var isFirstLoad: Boolean = false
    private var imageBottomSheet: BottomSheetDialog? = null
    private var categoryBottomSheet: BottomSheetDialog? = null
    private var categoriesAdapter: CategoryPicker? = null
    private var basePrice: Float = 0f
    /**
     * Set to the current moment in onCreate. showExpiryDatePicker starts from it and writes the
     * picked date back into it, and showDatePicker does nothing while it is null.
     */
    private var calendar: Calendar? = null
    /**
     * Read from the intent in onCreate, and -1 when the extra is missing. It is sent as "courseId"
     * in the body and passed to the presenter's fetch, submit and image calls.
     */
    private var courseId: Int? = null
    private var finalPrice: Float = 0f
    /**
     * Null until showOverview runs. Every instalment check, the price breakdown and the analytics
     * maps read through it, so their safe-call chains yield null before the overview arrives.
     */
    private var overViewModel: GetOverviewModel.OverViewModel? = null
    /**
     * Handler on the main looper, created at the end of onCreate. The upload failure callback
     * posts its UI work through it, and onDestroy drops any posts still queued.
     */
    private var handler: Handler? = null
    private var learnMoreUrl: String? = null
    private var courseSlug: String? = null
    private var isReseller: Boolean = false
    private var isShareable: Boolean = false
    /**
     * Snapshot of swOption1 that readFormFields takes after showOverview. The switch listeners and
     * saveCourse compare it with the live switch to tell whether the validity choice changed.
     */
    private var isFreeCourse: Boolean = false
    private var courseSharingVisible: Boolean = false
    /**
     * Filled by activityComponent in initPresenter. onCreate calls initPresenter before its first
     * presenter call, so any use that moves ahead of that call would reach an uninitialised
     * lateinit.
     */
    @Inject
    lateinit var presenter: Presenter<CourseEditView>
    /**
     * Created only in setupMultipleValidities and only when the multiple-validity flag is on.
     * Otherwise it stays null, and every safe call on it does nothing.
     */
    private var multipleValidityAdapter: MultipleValidityAdapter? = null
    private var taxList: ArrayList<TaxGstModel> = ArrayList()
    /**
     * showOverview stores metadata.taxGSTValue here, and the same method uses it to find the
     * matching entry in taxGstList for the tax spinner.
     */
    private var selectedCategoryId: Int? = -1
    /**
     * showOverview stores metadata.taxGSTEnabled here. onCreate reads isValid() on it for the
     * sub-category fields before showOverview has run, so at that point it still holds -1.
     */
    private var selectedSubCategoryId: Int? = -1
    /**
     * Stays -1 until a validity option is chosen. After that it holds 0 (single validity), 1
     * (fixed expiry date), 2 (lifetime) or 3 (multiple plans), as mapped in setupValidityDropdown
     * and the three option switches. validateAndSubmit returns without a message on -1, and
     * saveCourse returns on any value outside 0..3.
     */
    private var validityType: Int = -1
    /**
     * The validity type the course was loaded with, set near the end of showOverview.
     * onSaveButtonClicked and updateInstallmentVisibility compare it with validityType to decide
     * on the instalment warning.
     */
    private var initialValidityType: Int = -1
    private var isListed: Boolean = true
    private var categoryNames: ArrayList<NameId> = ArrayList()
    private var subCategoryNames: ArrayList<NameId> = ArrayList()
    /**
     * Holds the chosen tentative-delivery entry from spinnerTentativeDays, not a course category.
     * saveCourse sends its id (3, 5, 7, 10, 12 or 15) as tentativeDeliveryDays when
     * cbTentativeDelivery is checked.
     */
    private var selectedCategory: NameId = NameId("", -1)
    /**
     * The course's own categories from the overview. When the overview brings none, showOverview
     * puts one placeholder here with id -1, and saveCourse rejects that placeholder until a real
     * category replaces it.
     */
    private var categories: ArrayList<CategoryResponseModel.CategoryResponse> = ArrayList()
    private var subCategories: ArrayList<CategoryResponseModel.CategoryResponse> = ArrayList()
    /**
     * Loaded from createdBy.sharedPermissions in showOverview and replaced by the list returned
     * from CourseResellPermissionsActivity. saveCourse copies every entry's key and isEnabled into
     * sharedPermissions, and validateInputs reads the "price" entry.
     */
    private var resellPermissions: ArrayList<SharedPermission> = ArrayList()
    /**
     * Starts at a default placeholder image address. showOverview replaces it with the course
     * thumbnail, and onRemoveImageClicked puts the default back. saveCourse sends it as "imageUrl"
     * when no new image file was picked.
     */
    private var imageUrl: String? = "https://cdn.app-assets.example/cards-icon/default_course.png"
    private var imagePath: String = ""
    /**
     * Last duration chosen in the time picker, in milliseconds.
     */
    private var durationMillis: Long = -1L
    private var selectedSubCategory: NameId = NameId("", -1)
    /**
     * A value of -1 means no tax slab has been picked. saveCourse adds taxGSTValue only when the
     * value differs from -1.
     */
    private var selectedTax: TaxGstModel = TaxGstModel("", -1)
    private var selectedCategoryPosition: Int? = -1
    private var selectedSubCategoryPosition: Int? = -1
    /**
     * A percentage that is added on top of the discounted price. For example, with a factor of 2
     * and a discounted price of 500, updatePriceDisplay shows 500 + 500 * 2 / 100 = 510.
     * showOverview overwrites the default 1.0 with priceDetails.handlingFactor when the overview
     * has one.
     */
    private var handlingFactor: Float = 1.0f
    private var originalCategoryId: Int? = -1
    private var originalSubCategoryId: Int? = -1
    /**
     * Receives the delete, edit and add actions from the plan rows and from btnAddPlan. Every path
     * changes the presenter's plan list first and then reloads the adapter from the presenter, so
     * the presenter's list is the one that counts.
     */
    private val multipleValidityListener = object : MultipleValidityCallback {
        override fun onDeleteClicked(model: MultipleValidityModel) {
            trackEvent("multiple_validity_deleted")
            // Only the positive button deletes. The negative button does nothing, so the plan
            // stays in both the presenter and the adapter.
            ConfirmDialog(
                this@EditCourseActivity,
                6,
                R.drawable.ic_close_cross_red_circle,
                getString(R.string.delete_plan_title),
                getString(R.string.are_you_sure_you_want_to_delete),
                getString(R.string.yes_continue),
                object : ConfirmDialog.ConfirmDialogListener {
                    override fun onPositiveClick(dialogType: Int) {
                        presenter.deleteMultipleValidity(model)
                        // The adapter is refilled from the presenter's list instead of dropping
                        // the row itself, which keeps the two lists identical.
                        multipleValidityAdapter?.updateList(presenter.getMultipleValidities())
                    }

                    override fun onNegativeClick(dialogType: Int) {}
                },
                false,
                "",
                true
            ).show()
        }

        override fun onEditClicked(model: MultipleValidityModel) {
            trackEvent("multiple_validity_edit_click")
            // The editor gets the plan being edited and the validity pairs of all other plans;
            // this plan's own id is left out of that list. It also gets the organisation's
            // currency symbol, which may be null.
            val intent = Intent(this@EditCourseActivity, AddEditCoursePlanActivity::class.java)
                .putExtra("PARAM_INTENT_EXTRA", model)
                .putExtra("PARAM_IS_EDIT", true)
                .putExtra("PARAM_EXISTING_PLANS_LIST", getOtherValidities(model.id))
                .putExtra("PARAM_CURRENCY_SYMBOL", presenter.getOrganizationDetails()?.currencySymbol)
            // The handling-charge percentage is passed only while the tutor is not absorbing the
            // fee. With switchFeeHandledByTutor on, the extra is left out completely.
            if (!binding.llCourseDetailsSection.switchFeeHandledByTutor.isChecked) {
                intent.putExtra("PARAM_INTERNET_HANDLING_CHARGES", handlingFactor)
            }
            editPlanLauncher.launch(intent)
        }

        override fun onAddClicked() {
            trackEvent("multiple_validity_option_added")
            // getOtherValidities() uses its default id of -1 here, so every plan that has both a
            // date value and a date type is listed.
            val intent = Intent(this@EditCourseActivity, AddEditCoursePlanActivity::class.java)
                .putExtra("PARAM_IS_EDIT", false)
                .putExtra("PARAM_EXISTING_PLANS_LIST", getOtherValidities())
                .putExtra("PARAM_CURRENCY_SYMBOL", presenter.getOrganizationDetails()?.currencySymbol)
            if (!binding.llCourseDetailsSection.switchFeeHandledByTutor.isChecked) {
                intent.putExtra("PARAM_INTERNET_HANDLING_CHARGES", handlingFactor)
            }
            editPlanLauncher.launch(intent)
        }
    }
    /**
     * Registered while the activity object is being constructed. The Activity Result API needs
     * registration before the activity reaches STARTED, so this cannot move into a later callback.
     */
    private val editPlanLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                trackEvent("multiple_validity_saved")
                val data = result.data
                // When the result has no data or no flag, it is handled as an edit.
                val isEdit = data?.getBooleanExtra("PARAM_IS_EDIT", true) ?: true
                val plan = data?.getParcelableExtra<MultipleValidityModel>("PARAM_DATA")
                // An edit whose returned plan is null still reloads the adapter. An add whose
                // returned plan is null changes nothing.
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
    private var textValue: String? = null
    /**
     * Snapshot of swOption3 taken by readFormFields. It is compared with the live switch for the
     * instalment warning and in saveCourse.
     */
    private var initialFlagC = false
    /**
     * Snapshot of switchPhysicalDelivery taken by readFormFields. saveCourse compares it with the
     * live switch, and onPaymentTypeChanged compares it with its checked flag.
     */
    private var hasChanges = false
    /**
     * Filled by V1, which appends to this list and never clears it. Its order matches the
     * spinnerTax items, so a spinner position indexes straight into it.
     */
    private var taxGstList = ArrayList<TaxGstModel>()
    /**
     * Adapter for the course's category rows. validateAndSubmit checks its selectedCategories, and
     * saveCourse builds categoryMap from getCategories().
     */
    private var categoryAdapter: CategoryPicker? = null
    /**
     * The unit picked in spinnerValidityType: year (id 3), month (id 2) or day (id 1).
     */
    private var selectedNameId: NameId = NameId("", -1)
    /**
     * Recomputed by updatePriceDisplay after every price or discount edit. It is set to 0 when the
     * price is empty or the discount is not below the price. validateAndSubmit rejects values of 0
     * or less, and validateInputs compares the resale minimum price with it.
     */
    private var effectivePrice: Float = 0f
    /**
     * Snapshot of swOption2 taken by readFormFields. It is compared with the live switch for the
     * instalment warning and in saveCourse.
     */
    private var hasPendingChanges: Boolean = false
    /**
     * Holds metadata.isReselling. A value of 1 turns on the reseller-share breakdown in
     * updatePriceDisplay and showOverview, and it also decides whether validateInputs moves focus
     * to the price field.
     */
    private var maximumPrice: Int? = null
    /**
     * The resale share as a fraction. showOverview sets it to priceShare * 0.01, so a share of 40
     * becomes 0.4.
     */
    private var discountValue: Float = 0f
    /**
     * Written only by updatePriceBreakdown. It is false while the discounted price is below the
     * reseller minimum price, and validateInputs then stops before any other check.
     */
    private var isAllowed = true
    /**
     * Holds metadata.isOwn. A value of 1 keeps the owner-only resell and video settings editable,
     * and any other value locks the fields the backend marks as not editable.
     */
    private var courseStatus: Int? = null
    /**
     * setupSpinners appends to this list and to nameIdList, so setupSpinners must run only once,
     * or the spinner entries repeat.
     */
    private var expiryDateTypes: ArrayList<NameId> = arrayListOf()
    private var nameIdList: ArrayList<NameId> = arrayListOf()
    /**
     * Holds metadata.enableTax. When ViewUtils.isNullOrEmpty reports it empty, saveCourse sends
     * both tax flags as 0 whatever the tax switch shows.
     */
    private var lastSelectedMode: Int? = null
    /**
     * readFormFields stores the etValidity text here, and saveCourse compares it with the live
     * field for the instalment check. courseDescription and courseSlug below hold the
     * tvValidityType and tvExpiryDate texts in the same way.
     */
    var courseName: String? = null
    /**
     * Holds metadata.enableHandlingFee. When it is empty, saveCourse sends ifFeeHandledByTutor as
     * 1 whatever the switch shows.
     */
    private var feeHandledByTutor: Int? = null
    private var courseDescription: String? = null
    /**
     * The organisation's full category list, filled by Ta. The category sheet lists it, and the
     * sub-category picker falls back to it when a row has no choices of its own.
     */
    private var categories2 = ArrayList<CategoryResponseModel.CategoryResponse>()
    /**
     * The video duration limit in milliseconds, where -1 means no limit is set. showOverview and
     * onDurationSelected set it, and setPriceValue can reset it. validateRestrictions requires a
     * value other than -1 while cbMaxDuration is checked.
     */
    private var maxDuration: Long = -1L
    /**
     * Replaced by a new dialog on every showCategoryPicker call. The close button and the category
     * click dismiss the current one.
     */
    var categoriesBottomSheet: BottomSheetDialog? = null
    /**
     * Assigned in onCreate before setupUi, because setupValidityDropdown reads it. Its order sets
     * the spinner positions that showOverview selects: 0 single, 1 expiry date, 2 lifetime and 3
     * multiple.
     */
    lateinit var validityTypeList: ArrayList<String>
    /**
     * File path of a newly picked course image, and empty when none was picked. When it is not
     * empty, saveCourse uploads the file before submitting.
     */
    private var courseUniqueId: String = ""
    private lateinit var stringList: ArrayList<String>

    /**
     * Class to generate intents related to this activity
     * */
    companion object IntentFactory {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_IS_RESELLER = "PARAM_IS_RESELLER"
        private const val PARAM_IS_SHAREABLE = "PARAM_IS_SHAREABLE"
        
        /**
         * Get the instance of intent to launch this activity
         * */
        fun createIntent(context: Context, courseId: Int, isResellerCourse: Boolean, isShareableCourse: Boolean): Intent {
            val intent = Intent(context, EditCourseActivity::class.java)
            intent.putExtra(PARAM_COURSE_ID, courseId)
            intent.putExtra(PARAM_IS_RESELLER, isResellerCourse)
            intent.putExtra(PARAM_IS_SHAREABLE, isShareableCourse)
            return intent
        }

        // Puts the same three extras under the same key strings as createIntent, so the two
        // factories build identical intents.
        fun newIntent(context: Context, courseId: Int,
                      isReseller: Boolean, isShareable: Boolean): Intent {
            val intent = Intent(context, EditCourseActivity::class.java)
            intent.putExtra("PARAM_COURSE_ID", courseId)
            intent.putExtra("PARAM_IS_RESELLER", isReseller)
            intent.putExtra("PARAM_IS_SHAREABLE", isShareable)
            return intent
        }
    }

    /**
     * The three tax views are shown only while switchTax is checked and the organisation's
     * isInternational flag is on.
     */
    private fun onTaxCheckboxClicked() {
        binding.llCourseDetailsSection.taxTitle.visibility = toVisibility(
            binding.llCourseDetailsSection.switchTax.isChecked &&
                isFlagOn(presenter.getOrganizationDetails()?.isInternational)
        )
        binding.llCourseDetailsSection.taxInfo.visibility = toVisibility(
            binding.llCourseDetailsSection.switchTax.isChecked &&
                isFlagOn(presenter.getOrganizationDetails()?.isInternational)
        )
        binding.llCourseDetailsSection.spinnerTax.visibility = toVisibility(
            binding.llCourseDetailsSection.switchTax.isChecked &&
                isFlagOn(presenter.getOrganizationDetails()?.isInternational)
        )
        if (binding.llCourseDetailsSection.switchTax.isChecked &&
            isFlagOn(presenter.getOrganizationDetails()?.isInternational)
        ) {
            // Preselect the 18% tax slab
            var selectedIndex = 0
            // forEachIndexed does not stop at the first match, so the last entry whose value is 18
            // wins. When no entry matches, position 0 is selected.
            taxList.forEachIndexed { index, tax ->
                if (tax.value == 18) {
                    selectedIndex = index
                }
            }
            binding.llCourseDetailsSection.spinnerTax.setSelection(selectedIndex)
        }
    }

    private fun onScheduleClicked() {
        if (binding.layoutSchedule.switchSchedule.isChecked && binding.layoutSchedule.checkboxDate.isChecked) {
            showDatePicker()
        }
    }

    /**
     * Does nothing when no permissions are loaded. The edited list comes back in onActivityResult
     * under the same request code and replaces resellPermissions.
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
        // The time is converted to minutes and then to milliseconds. For example, 1 hour 30
        // minutes is (60 + 30) * 60000 = 5,400,000 ms.
        durationMillis = ((hours * 60 + minutes) * 60000).toLong()
        setPriceValue("$hours Hr :$minutes Min")
        // This assignment comes after setPriceValue, so it replaces the -1 that setPriceValue may
        // write into maxDuration.
        maxDuration = durationMillis
    }

    private fun onDateSelected(selected: Calendar, year: Int, month: Int, dayOfMonth: Int) {
        selected.set(Calendar.YEAR, year)
        selected.set(Calendar.MONTH, month)
        selected.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        binding.llCourseDetailsSection.tvExpiryDate.text =
            DateUtils2.formatDate(calendar!!.time, DateUtils2.DATE_FORMAT)
    }

    private fun onDateSelectorClicked() {
        binding.llCourseDetailsSection.layoutDateSelector.performClick()
    }

    /**
     * The bottom sheet is closed first. The picker opens only when both the storage-write and
     * camera permissions are already granted; otherwise both are requested together.
     */
    private fun onPickImageClicked() {
        imageBottomSheet?.dismiss()
        if (isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE") && isPermissionGranted("android.permission.CAMERA")) {
            openFilePicker()
        } else {
            val permissions = buildPermissionRequests(
                "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
            requestPermissionsLegacy(346, *permissions)
        }
    }

    /**
     * imageUrl goes back to the default address rather than to empty, so the delete option stays
     * visible the next time the sheet opens.
     */
    private fun onRemoveImageClicked(textView: TextView) {
        imageBottomSheet?.dismiss()
        imagePath = ""
        imageUrl = "https://cdn.app-assets.example/cards-icon/default_course.png"
        binding.llCourseDetailsSection.ivCourseImage.setImageDrawable(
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
     * Hides the delete option only when imageUrl is null or empty.
     */
    private fun onImageSheetShown(sheetBinding: BottomSheetImageBinding) {
        if (imageUrl.isNullOrEmpty()) {
            sheetBinding.tvDelete.visibility = View.GONE
        } else {
            sheetBinding.tvDelete.visibility = View.VISIBLE
        }
    }

    private fun onCategorySheetCloseClicked() {
        categoriesBottomSheet?.dismiss()
    }

    private fun onDurationSelectorClicked() {
        binding.llCourseDetailsSection.layoutDurationSelector.performClick()
    }

    /**
     * Bound to swFreeCourse. It recomputes the price summary. With pricing enabled and multiple
     * plans selected, it also pushes 0 (switch on) or handlingFactor (switch off) to the presenter
     * so the plan rows are refreshed.
     */
    private fun onInternetHandlingChecked(isChecked: Boolean) {
        updatePriceDisplay()
        if (isTrue(presenter.getCourseModel().isPricingEnabled()) && validityType == 3) {
            onTaxPercentChanged(if (isChecked) 0f else handlingFactor)
        }
    }

    /**
     * swOption1, swOption2 and swOption3 form a group where only one can be on. Turning one on
     * turns the other two off and sets validityType to 0, 1 or 2. The instalment warning appears
     * when instalments are enabled and active and this switch differs from its snapshot. It is
     * hidden again only when all three switches match their snapshots.
     */
    fun onOption1Checked(button: CompoundButton, isChecked: Boolean) {
        val isInstallmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled
        val isInstallmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive
        if (ViewUtils.isTrue(isInstallmentEnabled) && ViewUtils.isTrue(isInstallmentActive)
                && isFreeCourse != isChecked) {
            binding.llCourseDetailsSection.tvInstallmentWarning.visibility = View.VISIBLE
        } else if (isFreeCourse == isChecked && hasPendingChanges == binding.llCourseDetailsSection.swOption2.isChecked
                && initialFlagC == binding.llCourseDetailsSection.swOption3.isChecked) {
            binding.llCourseDetailsSection.tvInstallmentWarning.visibility = View.GONE
        }

        if (isChecked) {
            validityType = 0
            // Turning the other switches off runs their own listeners with isChecked false, and
            // those listeners hide their detail layouts.
            binding.llCourseDetailsSection.swOption2.isChecked = false
            binding.llCourseDetailsSection.swOption3.isChecked = false
            binding.llCourseDetailsSection.layoutOption1Details.visibility = View.VISIBLE
        } else {
            binding.llCourseDetailsSection.layoutOption1Details.visibility = View.GONE
        }
    }

    /**
     * Same rules as onOption1Checked, with hasPendingChanges as this switch's snapshot and
     * validityType 1.
     */
    fun onOption2Checked(button: CompoundButton, isChecked: Boolean) {
        val isInstallmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled
        val isInstallmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive
        if (ViewUtils.isTrue(isInstallmentEnabled) && ViewUtils.isTrue(isInstallmentActive)
                && hasPendingChanges != isChecked) {
            binding.llCourseDetailsSection.tvInstallmentWarning.visibility = View.VISIBLE
        } else if (isFreeCourse == binding.llCourseDetailsSection.swOption1.isChecked
                && initialFlagC == binding.llCourseDetailsSection.swOption3.isChecked && hasPendingChanges == isChecked) {
            binding.llCourseDetailsSection.tvInstallmentWarning.visibility = View.GONE
        }

        if (isChecked) {
            validityType = 1
            binding.llCourseDetailsSection.swOption1.isChecked = false
            binding.llCourseDetailsSection.swOption3.isChecked = false
            binding.llCourseDetailsSection.layoutOption2Details.visibility = View.VISIBLE
        } else {
            binding.llCourseDetailsSection.layoutOption2Details.visibility = View.GONE
        }
    }

    /**
     * Same rules as onOption1Checked, with initialFlagC as the snapshot and validityType 2. This
     * option has no detail layout to show or hide.
     */
    fun onOption3Checked(button: CompoundButton, isChecked: Boolean) {
        val isInstallmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled
        val isInstallmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive
        if (ViewUtils.isTrue(isInstallmentEnabled) && ViewUtils.isTrue(isInstallmentActive)
                && initialFlagC != isChecked) {
            binding.llCourseDetailsSection.tvInstallmentWarning.visibility = View.VISIBLE
        } else if (isFreeCourse == binding.llCourseDetailsSection.swOption1.isChecked
                && hasPendingChanges == binding.llCourseDetailsSection.swOption2.isChecked && initialFlagC == isChecked) {
            binding.llCourseDetailsSection.tvInstallmentWarning.visibility = View.GONE
        }

        if (isChecked) {
            validityType = 2
            binding.llCourseDetailsSection.swOption1.isChecked = false
            binding.llCourseDetailsSection.swOption2.isChecked = false
        }
    }

    /**
     * Bound to switchShareable in setupListeners. While it is on, the coupon details are shown and
     * switchPaymentOption is unchecked and disabled. Turning it off clears both coupon fields.
     */
    fun onCouponToggled(button: CompoundButton, isChecked: Boolean) {
        binding.layoutCoupon.layoutCouponDetails.visibility = ViewUtils.toVisibility(isChecked)
        binding.layoutPayment.switchPaymentOption.isEnabled = !isChecked
        if (!isChecked) {
            binding.layoutCoupon.etCouponCode.setText("")
            binding.layoutCoupon.etCouponDiscount.setText("")
        } else {
            binding.layoutPayment.switchPaymentOption.isChecked = false
        }
    }

    /**
     * Turning the coupon-code switch off also clears the code and the text, so stale values are
     * not kept while the section is hidden.
     */
    fun onCouponCodeToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            binding.includedCoupon.layoutCouponCodeDetails.visibility = View.VISIBLE
        } else {
            binding.includedCoupon.layoutCouponCodeDetails.visibility = View.GONE
            binding.includedCoupon.etCouponCode.setText("")
            binding.includedCoupon.etCouponText.setText("")
        }
    }

    /**
     * Turning it off disables the text field and empties it.
     */
    fun onCouponTextToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            binding.includedCoupon.etCouponText.isEnabled = true
        } else {
            binding.includedCoupon.etCouponText.isEnabled = false
            binding.includedCoupon.etCouponText.setText("")
        }
    }

    /**
     * Only the off state clears the coupon code; turning it on changes nothing.
     */
    fun onCouponCodeCleared(button: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            binding.includedCoupon.etCouponCode.setText("")
        }
    }

    fun onExpiryDateClicked(view: View) {
        showExpiryDatePicker()
    }

    // Changing the validity type of a course with active instalments asks for confirmation first
    fun onSaveButtonClicked(view: View) {
        // The confirmation applies only when the validity type differs from the loaded one and the
        // course has instalments that are both enabled and active.
        if (validityType != initialValidityType) {
            val isInstallmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled
            val isInstallmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive
            if (ViewUtils.isTrue(isInstallmentEnabled) && ViewUtils.isTrue(isInstallmentActive)) {
                ConfirmDialog(this, 6, R.drawable.ic_close_cross_red_circle,
                        getString(R.string.instalments_will_be_removed),
                        getString(R.string.due_to_change_in_course_validity_instalments_will_be_removed),
                        getString(R.string.yes_continue), EditCourseActivityRemovalListener(this@EditCourseActivity),
                        false, "", false).show()
                // Returns without saving. The dialog's listener is handed this activity, so the
                // save is left to it.
                return
            }
        }
        onSaveClicked()
    }

    /**
     * The warning compares the checked flag with hasChanges, the physical-delivery snapshot from
     * readFormFields. The one-time layouts and the other-details layout are shown in turn, never
     * both.
     */
    fun onPaymentTypeChanged(button: CompoundButton, isOneTimeChecked: Boolean) {
        val isInstallmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled
        val isInstallmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive
        binding.layoutPayment.tvInstallmentWarning.visibility = ViewUtils.toVisibility(ViewUtils.isTrue(isInstallmentEnabled) && ViewUtils.isTrue(isInstallmentActive) && hasChanges != isOneTimeChecked)
        binding.layoutPayment.layoutOneTimeOptions.visibility = ViewUtils.toVisibility(isOneTimeChecked)
        binding.layoutPayment.layoutOneTimeDetails.visibility = ViewUtils.toVisibility(isOneTimeChecked)
        binding.layoutPayment.layoutOtherDetails.visibility = ViewUtils.toVisibility(!isOneTimeChecked)
    }

    fun onFeatureToggled(button: CompoundButton, isChecked: Boolean) {
        binding.layoutPayment.etFeature.isEnabled = isChecked
    }

    /**
     * Spinner positions map to unit ids as follows: 0 year (3), 1 month (2), 2 day (1). The length
     * filter allows 2 digits for years, 3 for months and 5 for days. For example, switching from
     * days with "1200" to months gives length 4 > 3, so the field becomes "999".
     */
    fun setupSpinners() {
        expiryDateTypes.add(NameId(getString(R.string.year), 3))
        expiryDateTypes.add(NameId(getString(R.string.month), 2))
        expiryDateTypes.add(NameId(getString(R.string.day), 1))

        val languageAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, expiryDateTypes)
        binding.llCourseDetailsSection.spinnerValidityType.adapter = languageAdapter
        binding.llCourseDetailsSection.spinnerValidityType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedNameId = expiryDateTypes[position]
                binding.llCourseDetailsSection.tvValidityType.text = selectedNameId.name
                // Limit the value length for the chosen unit and cap a longer value at its maximum
                when (position) {
                    0 -> {
                        binding.llCourseDetailsSection.etValidity.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2))
                        if (ViewUtils.isGreaterThan(binding.llCourseDetailsSection.etValidity.text.toString().trim().length, 2)) {
                            binding.llCourseDetailsSection.etValidity.setText("99")
                        }
                    }
                    1 -> {
                        binding.llCourseDetailsSection.etValidity.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
                        if (ViewUtils.isGreaterThan(binding.llCourseDetailsSection.etValidity.text.toString().trim().length, 3)) {
                            binding.llCourseDetailsSection.etValidity.setText("999")
                        }
                    }
                    2 -> binding.llCourseDetailsSection.etValidity.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        binding.llCourseDetailsSection.tvValidityType.text = selectedNameId.name

        // The delivery-day options use ids 3, 5, 7, 10, 12 and 15 in this order. showOverview maps
        // tentativeDeliveryDays to positions 0 to 5 in the same order, so the two lists must stay
        // aligned.
        nameIdList.add(NameId("${getString(R.string.within)} 3 ${getString(R.string.days).lowercase()}", 3))
        nameIdList.add(NameId("${getString(R.string.within)} 5 ${getString(R.string.days).lowercase()}", 5))
        nameIdList.add(NameId("${getString(R.string.within)} 7 ${getString(R.string.days).lowercase()}", 7))
        nameIdList.add(NameId("${getString(R.string.within)} 10 ${getString(R.string.days).lowercase()}", 10))
        nameIdList.add(NameId("${getString(R.string.within)} 12 ${getString(R.string.days).lowercase()}", 12))
        nameIdList.add(NameId("${getString(R.string.within)} 15 ${getString(R.string.days).lowercase()}", 15))
        binding.llDeliverySettings.spinnerTentativeDays.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, nameIdList)
        binding.llDeliverySettings.spinnerTentativeDays.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                selectedCategory = nameIdList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * Example: price 1000 and discount 200 give 800. With discountValue 0.3 the owner's share is
     * 240. With minPrice 300 the share is raised to 300, so the reseller earns 500. If
     * resellerMinimumPrice were 900, then 800 < 900 shows the message and sets isAllowed to false.
     */
    fun updatePriceBreakdown(price: Float, discount: Float) {
        val resellerMinimumPrice = overViewModel?.overViewCourseModel?.priceDetails?.resalePricing?.resellerMinimumPrice?.toFloat() ?: 0f
        val minPrice = overViewModel?.overViewCourseModel?.priceDetails?.resalePricing?.minPrice?.toFloat() ?: 0f

        val discountedPrice = price - discount
        var myShare = discountedPrice * discountValue
        var resellerEarning: Float

        // The test is strictly greater, so a share equal to minPrice takes the else branch, which
        // gives the same numbers.
        if (myShare > minPrice) {
            resellerEarning = discountedPrice - myShare
        } else {
            myShare = minPrice
            resellerEarning = discountedPrice - minPrice
        }

        binding.llCourseDetailsSection.tvMyShare.text = "${CurrencyFormatter.getInstance().format(myShare.toString())} "
        // A negative earning, when minPrice is above the discounted price, is shown as 0 instead
        // of a negative amount.
        if (resellerEarning< 0) {
            binding.llCourseDetailsSection.tvResellerEarning.text = "${CurrencyFormatter.getInstance().format(0.toString())} "
        } else {
            binding.llCourseDetailsSection.tvResellerEarning.text = "${CurrencyFormatter.getInstance().format(resellerEarning.toString())} "
        }
        if (discountedPrice >= resellerMinimumPrice) {
            isAllowed = true
        }else{
            showMessage("${getString(R.string.reseller_selling_price_should_be_greater_than)} ${CurrencyFormatter.getInstance().format(resellerMinimumPrice.toString())}")
            isAllowed = false
        }
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.label_course_edit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Converts every presenter plan with both a date value and a date type into a PlanValidity,
     * skipping the plan whose id equals currentId. Plans that lack either value are left out.
     */
    fun getOtherValidities(currentId: Int = -1): ArrayList<PlanValidity> {
        val result = ArrayList<PlanValidity>()
        presenter.getMultipleValidities().forEach {
            val dateValue = it.dateValue
            val dateType = it.dateType
            if (dateValue != null && dateType != null && it.id != currentId) {
                result.add(PlanValidity(dateValue.toInt(), dateType.toInt()))
            }
        }
        return result
    }

    /**
     * setupValidityDropdown runs last and reads validityTypeList, so onCreate must assign that
     * list before calling this method. Its course fetch runs only when the presenter is already
     * injected.
     */
    fun setupUi() {
        showImageOptions()
        binding.llCourseDetailsSection.tvValidityType.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_gray, 0)
        if (::presenter.isInitialized) {
            courseId?.let { presenter.fetchCourseDetails(it, false) }
        }
        // Row callbacks: a category already chosen closes the sheet and shows a toast, a
        // sub-category request opens MultiItemSelectActivity with request code 1235, and an update
        // opens the category sheet for that row.
        categoryAdapter = CategoryPicker(arrayListOf(), object : CategoryPicker.CategoryActionListener {
            override fun onCategoryAlreadySelected(name: String) {
                categoriesBottomSheet?.dismiss()
                showToast(
                    String.format(
                        getString(R.string.name_already_selected_category),
                        name
                    )
                )
            }

            override fun onSelectSubCategories(
                categoryId: Int,
                maxSubCategory: Int,
                selectableList: ArrayList<NameId>
            ) {
                startActivityForResult(
                    MultiItemSelectActivity.createIntent(
                        this@EditCourseActivity,
                        // A category loaded with the course has its choices in the org's list.
                        selectableList.ifEmpty { categories2.firstOrNull { it.id == categoryId }?.subCat ?: selectableList },
                        arrayListOf(),
                        1,
                        categoryId,
                        maxSubCategory,
                        getString(R.string.select_sub_categories)
                    ), 1235
                )
            }

            override fun onCategoryUpdated(categoryPosition: Int) {
                showCategoryPicker(categories2, categoryPosition)
            }
        })
        binding.llCourseDetailsSection.rvCategories.layoutManager = LinearLayoutManager(this@EditCourseActivity, LinearLayoutManager.VERTICAL, false)
        binding.llCourseDetailsSection.rvCategories.adapter = categoryAdapter
        binding.llCourseDetailsSection.rvCategories.isNestedScrollingEnabled = false
        setStepLabels()
        setupListeners()
        setupSpinners()
        setupMultipleValidities()
        setupToolbar()
        setupValidityDropdown()
    }

    /**
     * Hands the fully built body to InstalmentRemovalListener; nothing is submitted from this
     * method itself.
     */
    fun showInstalmentRemovalDialog(body: JsonObject) {
        ConfirmDialog(
            this@EditCourseActivity,
            3,
            R.drawable.ic_close_cross_red_circle,
            getString(R.string.instalments_will_be_removed),
            getString(R.string.due_to_change_installments_will_be_removed),
            getString(R.string.yes_save_changes),
            InstalmentRemovalListener(body, this@EditCourseActivity),
            false
        ).show()
    }

    /**
     * Shows a time picker preset with setTime(0, 1, true), and only while calendar is set, which
     * onCreate ensures. The two values the listener receives are passed to onDurationSelected as
     * hours and minutes.
     */
    fun showDatePicker() {
        val timePickerFragment = TimePickerFragment()
        if (calendar != null) {
            timePickerFragment.setTime(0, 1, true)
            timePickerFragment.setOnTimeSetListener { year, month -> onDurationSelected(year, month) }
            timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
        }
    }

    /**
     * A null or empty list opens nothing. A non-empty list opens the multi-select screen with
     * nothing preselected, using request code 1235.
     */
    override fun onCategoriesFetched(categories: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        if (!categories.isNullOrEmpty()) {
            startActivityForResult(
                Intent(
                    this@EditCourseActivity,
                    MultiItemSelectActivity::class.java
                )
                    .putParcelableArrayListExtra("param_selectable_list", categories)
                    .putParcelableArrayListExtra("param_selected_items", arrayListOf())
                    .putExtra("PARAM_TYPE", 1)
                    .putExtra(
                        "PARAM_TITLE",
                        getString(R.string.select_sub_categories)
                    ),
                1235
            )
        }
    }

    /**
     * updatePriceDisplay runs first because it may call updatePriceBreakdown, which is where
     * isAllowed is set. The resale checks apply only to an own course with sharing on. Example:
     * min price 500, share 40, no enabled "price" permission and effectivePrice 450: 500 > 450
     * shows the message and nothing is saved.
     */
    fun validateInputs() {
        updatePriceDisplay()
        if (isAllowed ) {
            if (courseStatus == 1 && binding.llResellSettings.switchShareable.isChecked) {
                if (binding.llResellSettings.etMinPrice.text.toString().isNotEmpty()) {
                    val minPrice = Integer.parseInt(binding.llResellSettings.etMinPrice.text.toString())
                    if (binding.llResellSettings.etPriceShare.text.toString().isNotEmpty()) {
                        val selling: Int =
                            Integer.parseInt(binding.llResellSettings.etPriceShare.text.toString())
                        // Status of the "price" permission; 0 when no such permission exists
                        val priceStatus = resellPermissions.find {
                            it.name?.lowercase(Locale.getDefault()) == "price"
                        }?.isEnabled ?: 0
                        // The share percent must be a whole number from 1 to 100; 0 and 101 are
                        // both rejected.
                        if (selling !in 1..100) {
                            showMessage(getString(R.string.share_percent_should_be_bw_1_to_100))
                            return
                        }
                        if (minPrice > 0) {
                            if (priceStatus == 0) {
                                if (minPrice > effectivePrice) {
                                    showMessage(getString(R.string.min_course_price_cant_greater_than_original_effective_price))
                                } else {
                                    validateRestrictions()
                                }
                            } else {
                                validateRestrictions()
                            }
                        } else {
                            showMessage(getString(R.string.min_course_price_cant_zero))
                        }
                    } else {
                        showMessage(getString(R.string.min_course_share_cant_empty))
                    }
                } else {
                    showMessage(getString(R.string.min_course_price_cant_empty))
                }
            } else {
                validateRestrictions()
            }
        }else{
            // When updatePriceBreakdown has blocked the save on a resale copy, only the focus
            // moves here. The message came from updatePriceBreakdown.
            if (maximumPrice == 1) {
                binding.llCourseDetailsSection.etPrice.requestFocus()
            }
        }
    }

    /**
     * Called before each dropdown selection is applied, so only the section that fits the chosen
     * type is shown again.
     */
    fun hideValidityFields() {
        ViewUtils.hide(binding.llCourseDetailsSection.llValidity)
        ViewUtils.hide(binding.llCourseDetailsSection.llExpiry)
        ViewUtils.hide(binding.llCourseDetailsSection.llPriceDetails)
        ViewUtils.hide(binding.llCourseDetailsSection.rvMultipleValidities)
    }

    /**
     * Takes a snapshot of the loaded form for later comparison. showOverview calls it after the
     * switches and texts are filled, and the switch listeners and saveCourse compare against it.
     */
    fun readFormFields() {
        courseName = binding.llCourseDetailsSection.etValidity.text.toString()
        courseDescription = binding.llCourseDetailsSection.tvValidityType.text.toString()
        courseSlug = binding.llCourseDetailsSection.tvExpiryDate.text.toString()
        isFreeCourse = binding.llCourseDetailsSection.swOption1.isChecked
        hasPendingChanges = binding.llCourseDetailsSection.swOption2.isChecked
        initialFlagC = binding.llCourseDetailsSection.swOption3.isChecked
        hasChanges = binding.llDeliverySettings.switchPhysicalDelivery.isChecked
    }

    override fun showMessage2(s: String?) {
        showMessage(s)
    }

    /**
     * The dialog starts from calendar and cannot go earlier than now. The picked date is written
     * back into calendar and shown in DATE_FORMAT. When calendar is null, the dialog is shown
     * without a preset or a listener.
     */
    fun showExpiryDatePicker() {
        val datePickerFragment = DatePickerFragment()
        calendar?.let {
            datePickerFragment.setDate(it[Calendar.YEAR], it[Calendar.MONTH], it[Calendar.DAY_OF_MONTH])
            datePickerFragment.setMinDate(Calendar.getInstance().timeInMillis)
            datePickerFragment.setOnDateSetListener { year, month, dayOfMonth ->
                it.set(Calendar.YEAR, year)
                it.set(Calendar.MONTH, month)
                it.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                binding.llCourseDetailsSection.tvExpiryDate.text =
                        SimpleDateFormat(DateUtils2.DATE_FORMAT, Locale.getDefault()).format(it.time)
            }
        }
        datePickerFragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * Builds the request body from the form, using 1/0 for each switch. It returns without a
     * message when a single-validity value is empty or not above 0, and for any validityType
     * outside 0..3. It shows a message and stops when the price is empty, no category exists, or a
     * category row is still unset.
     */
    fun saveCourse() {
        val params = JsonObject()
        val newPermission = JsonObject()
        val maxCountObj = JsonObject()
        val categoryMap = JsonObject()
        params.addProperty("courseId", courseId)
        params.addProperty("isWebVideoAllowed", if (binding.llVideoSettings.switchWebVideo.isChecked) 1 else 0)
        params.addProperty("isShareable", if (binding.llResellSettings.switchShareable.isChecked) 1 else 0)
        params.addProperty("isVideoRestricted", if (binding.llVideoSettings.switchVideoRestriction.isChecked) 1 else 0)

        // A course whose tax mode is empty always sends both tax flags as 0.
        if(ViewUtils.isNullOrEmpty(lastSelectedMode)){
            params.addProperty("isTaxEnabled", 0)
            params.addProperty("taxGSTEnabled", 0)
        }
        else{
            params.addProperty("isTaxEnabled", if (binding.llCourseDetailsSection.switchTax.isChecked) 1 else 0)
            params.addProperty("taxGSTEnabled", if (binding.llCourseDetailsSection.switchTax.isChecked) 1 else 0)
        }
        if(ViewUtils.isNullOrEmpty(feeHandledByTutor)){
            params.addProperty("ifFeeHandledByTutor", 1)
        } else{
            params.addProperty("ifFeeHandledByTutor", if (binding.llCourseDetailsSection.switchFeeHandledByTutor.isChecked) 1 else 0)
        }

        // taxGSTValue is added only when a slab is chosen, tax is on, and ViewUtils.isNullOrEmpty
        // reports the organisation's isInternational value as empty.
        if(selectedTax.value != -1 &&
                binding.llCourseDetailsSection.switchTax.isChecked && ViewUtils.isNullOrEmpty(presenter.getOrganizationDetails()
                        ?.isInternational))
            params.addProperty("taxGSTValue", selectedTax.value)
        params.addProperty("name", binding.llCourseDetailsSection.etCourseName.text.toString().trim())
        params.addProperty("description", binding.llCourseDetailsSection.etCourseDescription.text.toString().trim())
        params.addProperty("isDocDownloadable", if (binding.llDocSettings.switchDocDownloadable.isChecked) 1 else 0)
        params.addProperty("isPhysicalDeliveryEnabled", ViewUtils.boolToInt(binding.llDeliverySettings.switchPhysicalDelivery.isChecked))
        params.addProperty("tentativeDeliveryDays", if (binding.llDeliverySettings.cbTentativeDelivery.isChecked) selectedCategory.id else 0)
        // This local finalPrice hides the field of the same name. An empty price field counts as
        // 0, and so does an empty discount field below.
        val finalPrice = if (binding.llCourseDetailsSection.etPrice.text.toString().isEmpty()) 0.0f else
            binding.llCourseDetailsSection.etPrice.text.toString().toFloat()
        val discount = if (binding.llCourseDetailsSection.etCoursePriceDiff.text.toString().isEmpty()) 0.0f else
            binding.llCourseDetailsSection.etCoursePriceDiff.text.toString().toFloat()
        when {
            binding.llCourseDetailsSection.etPrice.text.toString().isNotEmpty() -> {
                params.addProperty("price", finalPrice)
                params.addProperty("discount", discount)
                when (validityType) {
                    0 -> {
                        if (binding.llCourseDetailsSection.etValidity.text.toString().isNotEmpty()) {
                            if(binding.llCourseDetailsSection.etValidity.text.toString().toInt() > 0){
                                params.addProperty("dateValue", binding.llCourseDetailsSection.etValidity.text.toString().toInt())
                                params.addProperty("dateType", (binding.llCourseDetailsSection.spinnerValidityType.selectedItem as NameId).id)
                                params.addProperty("isExpiryFixed", 0)
                                params.addProperty("fixedExpiryDate", "")
                                params.addProperty("lifetime", 0)
                            }
                            else{
                                return
                            }
                        } else {
                            return
                        }
                    }

                    1 -> {
                        params.addProperty("isExpiryFixed", 1)
                        // The displayed date is turned into "MM-dd-yyyy", the same format that
                        // showOverview reads fixedExpiryDate from.
                        params.addProperty("fixedExpiryDate", DateUtils2.convert(
                                binding.llCourseDetailsSection.tvExpiryDate.text.toString(), DateUtils2.DATE_FORMAT, "MM-dd-yyyy"))
                        params.addProperty("dateValue", 0)
                        params.addProperty("dateType ", 0)
                        params.addProperty("lifetime", 0)
                    }

                    2 -> {
                        params.addProperty("lifetime", 1)
                        params.addProperty("dateValue", 0)
                        params.addProperty("dateType ", 0)
                        params.addProperty("isExpiryFixed", 0)
                        params.addProperty("fixedExpiryDate", "")
                    }

                    // Plans are sent only when the presenter reports selected validities. Every
                    // plan goes into the array, and a promoted plan also overwrites the top-level
                    // price, discount, dateValue and dateType. If several plans are promoted, the
                    // last one wins.
                    3 -> {
                        if(presenter.getSelectedValidities().isNotEmpty()) {
                            params.addProperty("multipleValiditySelected", 1)
                            val multipleValidity = JsonArray()
                            presenter.getMultipleValidities().forEach {
                                val validity = JsonObject()
                                validity.addProperty("price", it.price)
                                validity.addProperty("discount", it.discount)
                                validity.addProperty("finalPrice", it.finalPrice)
                                validity.addProperty("dateType", it.dateType)
                                validity.addProperty("dateValue", it.dateValue)
                                validity.addProperty("isPromoted", it.isPromoted)
                                multipleValidity.add(validity)
                                if (ViewUtils.isTrue(it.isPromoted)) {
                                    params.addProperty("lifetime", 0)
                                    params.addProperty("dateValue", it.dateValue)
                                    params.addProperty("dateType", it.dateType)
                                    params.addProperty("isExpiryFixed", 0)
                                    params.addProperty("fixedExpiryDate", "")
                                    params.addProperty("price", it.price)
                                    params.addProperty("discount", it.discount)
                                }
                            }
                            params.add("multipleValidity", multipleValidity)
                        }
                    }

                    else -> return

                }
                val resellEnabled = overViewModel?.overViewCourseModel?.metadata?.isReselling
                // The reseller-update flag is sent only when metadata.isReselling is 1.
                if (resellEnabled == 1) {
                    params.addProperty("isResellerUpdated", 1)
                }
                maxCountObj.addProperty("updateExistingVideo", if (binding.llVideoSettings.cbUpdateExistingVideo.isChecked) 1 else 0)
                // Stays -1 unless the count box and the restriction switch are both on and the
                // field has text. maxDurationFinal below follows the same rule, using maxDuration.
                var maxCount = -1
                if (binding.llVideoSettings.cbMaxCount.isChecked) {
                    if (binding.llVideoSettings.switchVideoRestriction.isChecked) {
                        if (binding.llVideoSettings.etMaxCount.text.toString().isNotEmpty()) {
                            maxCount = binding.llVideoSettings.etMaxCount.text.toString().toInt()
                        }
                    }
                }
                maxCountObj.addProperty("maxCount", maxCount)
                var maxDurationFinal = -1L
                if (binding.llVideoSettings.cbMaxDuration.isChecked) {
                    if (binding.llVideoSettings.switchVideoRestriction.isChecked) {
                        maxDurationFinal = maxDuration
                    }
                }
                maxCountObj.addProperty("maxDuration", maxDurationFinal)
                // minPrice and priceShare below stay 0 unless sharing is on and the field is
                // filled.
                var minPrice = 0
                if (binding.llResellSettings.switchShareable.isChecked) {
                    if (binding.llResellSettings.etMinPrice.text.toString().isNotEmpty()) {
                        minPrice = binding.llResellSettings.etMinPrice.text.toString().toInt()
                    }
                }
                newPermission.addProperty("minPrice", minPrice)
                var priceShare = 0
                if (binding.llResellSettings.switchShareable.isChecked) {
                    if (binding.llResellSettings.etPriceShare.text.toString().isNotEmpty()) {
                        priceShare = binding.llResellSettings.etPriceShare.text.toString().toInt()
                    }
                }
                newPermission.addProperty("priceShare", priceShare)
                // Permission keys are added after minPrice and priceShare, and addProperty
                // replaces an existing key, so a permission named like either of them would
                // replace that value.
                resellPermissions.forEach {
                    newPermission.addProperty(it.key, it.isEnabled)
                }
                val categories = categoryAdapter?.getCategories()

                // Each category maps its itemId to an array of its sub-category ids. Categories
                // with a null subCat are left out of the map. A row still at -1 stops the save
                // with its 1-based position, so an unset second row reports 2.
                if (categories?.isNotEmpty() == true) {
                    var index = 0
                    for (item in categories) {
                        index++
                        if (item.itemId.toInt() == -1) {
                            return showMessage(getString(R.string.please_select_category_count, index))
                        }

                        if (item.subCat != null) {
                            val gson = Gson()
                            val items = ArrayList<Int>()
                            item.subCat.forEach {
                                items.add(it.id.toInt())
                            }
                            // The TypeToken gives Gson the List type, so the ids become a JSON
                            // array instead of an object.
                            categoryMap.add(item.itemId, gson.toJsonTree(items, object : TypeToken<List<Int?>?>() {}.type).asJsonArray)
                        }
                    }
                    params.add("categoryMap", categoryMap)
                } else
                    return showMessage(getString(R.string.atleast_one_category_required))
                params.add("sharedPermissions", newPermission)
                params.add("videoRestrictions", maxCountObj)
                // A newly picked file goes through checkImageSizeAndUpload, which submits via
                // presenter.updateImageUrl after the upload. The instalment check below belongs
                // only to the branch with no new file.
                if (courseUniqueId.isNotEmpty()) {
                    checkImageSizeAndUpload(courseUniqueId, params)
                } else {
                    // With instalments enabled and active, any difference from the readFormFields
                    // snapshot leads to the removal dialog instead of a direct submit.
                    if (ViewUtils.isTrue(overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled) && ViewUtils.isTrue(overViewModel?.overViewCourseModel?.installments?.isInstallmentActive) &&
                            (isFreeCourse != binding.llCourseDetailsSection.swOption1.isChecked ||
                                    hasPendingChanges != binding.llCourseDetailsSection.swOption2.isChecked ||
                                    initialFlagC != binding.llCourseDetailsSection.swOption3.isChecked ||
                                    courseName != binding.llCourseDetailsSection.etValidity.text.toString() ||
                                    courseDescription != binding.llCourseDetailsSection.tvValidityType.text.toString() ||
                                    courseSlug != binding.llCourseDetailsSection.tvExpiryDate.text.toString() || hasChanges != binding.llDeliverySettings.switchPhysicalDelivery.isChecked)) {
                        showInstalmentRemovalDialog(params)
                    } else {
                        // Sends the thumbnail address loaded by showOverview, or the default
                        // address after the image was removed.
                        params.addProperty("imageUrl", imageUrl)
                        if (::presenter.isInitialized) {
                            presenter.submitCourse(params, courseId, null)
                        }
                    }
                }
            }

            else -> {
                return showMessage(getString(R.string.price_cant_empty))
            }
        }
    }

    /**
     * Uploads the file as the presenter's tutor. On success, the returned attachment URL is put
     * into the body as imageUrl and the body goes to presenter.updateImageUrl. On failure, hiding
     * the progress and the toast are posted through handler onto the main thread. Progress ticks
     * are ignored.
     */
    private fun uploadPicture(file: File, body: JsonObject) {
        val attachmentUploadTask = AttachmentUploadTask(file, presenter.getTutor())
        attachmentUploadTask.setCallback(object : UploadCallback<Long> {
            override fun onProgress(currentProgress: Long) {
            }

            override fun onSuccess(attachment: Attachment) {
                hideProgress()
                body.addProperty("imageUrl", attachment.url)
                presenter.updateImageUrl(body, courseId, null)
            }

            override fun onFailure(ex: Exception) {
                handler?.post {
                    hideProgress()
                    showToast(getString(R.string.error_uploading_picture))
                }
            }

        })
        attachmentUploadTask.execute()
    }

    // Locks the fields the backend marks as not editable, unless the course status is 1
    private fun updateEditableFields(data: GetOverviewModel.MetaData?) {
        // A null metadata object, or null flags, count as editable because null != 0, so those
        // fields stay enabled.
        if (courseStatus != 1) {
            binding.llCourseDetailsSection.etCourseName.isEnabled = data?.isNameEditable != 0
            binding.llCourseDetailsSection.etCourseDescription.isEnabled =
                data?.isDescriptionEditable != 0
            if (data?.isImageEditable != 0) {
                binding.llCourseDetailsSection.uploadPicture.visibility = View.VISIBLE
            } else {
                binding.llCourseDetailsSection.uploadPicture.visibility = View.GONE
            }
            binding.llCourseDetailsSection.etPrice.isEnabled = data?.isPriceEditable != 0
            binding.llCourseDetailsSection.etCoursePriceDiff.isEnabled = data?.isPriceEditable != 0
        }
    }

    private fun checkImageSizeAndUpload(data: String,body: JsonObject){
        val currFile = File(data)
        // Progress is shown before the size check, so the invalid-size branch hides it again.
        showProgress2()
        if (FileUtils2.isWithinSizeLimit(currFile)) {
            uploadPicture(currFile,body)
        } else {
            hideProgress()
            showToast(getString(R.string.profile_pic_should_be_1_10mb))
        }
    }

    /**
     * Shows the presenter's message, returns RESULT_OK with an empty intent to the caller, and
     * closes the screen.
     */
    override fun Oa(s: String?) {
        showMessage(s)
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Allows exactly one photo, without the camera, with files sorted by name. onActivityResult
     * reads the pick from "SELECTED_PHOTOS" under request code 233.
     */
    private fun openFilePicker(){
        FilePickerBuilder
            .instance
            .setMaxCount(1)
            .setActivityTheme(R.style.FilePickerTheme)
            .enableCameraSupport(false)
            .sortDocumentsBy(SortingTypes.NAME)
            .pickPhoto(this)
    }

    private fun validateAndSubmit() {
        val courseName = binding.llCourseDetailsSection.etCourseName.text.toString()


        // The name needs at least four characters: "abc" is rejected and "abcd" passes.
        if (courseName.length <= 3) {
            showMessage(getString(R.string.name_cant_less_than_4_char))
            return
        }
        if (binding.llCourseDetailsSection.etCourseDescription.text.toString().length < 1) {
            showMessage(getString(R.string.desc_cant_empty))
            return
        }
        if (categoryAdapter?.selectedCategories.isNullOrEmpty()) {
            showMessage(getString(R.string.please_select_atleast_one_category))
            return
        }
        // Uses the effectivePrice left by the last updatePriceDisplay run, so a discount equal to
        // or above the price fails here.
        if (effectivePrice <= 0 || binding.llCourseDetailsSection.etPrice.text.toString().isEmpty()) {
            effectivePrice = 0f
            binding.llCourseDetailsSection.tvFinalPriceResult.text = ""

            showMessage(getString(R.string.please_input_correct_price))
            return
        }

        // -1 means no validity type was chosen yet and returns without a message. Types 2 and 3
        // need no extra fields at this stage.
        when (validityType) {
            -1 -> return
            0 -> {
                if (binding.llCourseDetailsSection.etValidity.text.toString().isEmpty()) {
                    showMessage(getString(R.string.please_input_date_value))
                    return
                }
                if (binding.llCourseDetailsSection.etValidity.text.toString().toInt() <= 0) {
                    showMessage(getString(R.string.please_select_correct_date))
                    return
                }
            }
            1 -> {
                if (binding.llCourseDetailsSection.tvExpiryDate.text.toString().isEmpty()) {
                    showMessage(getString(R.string.please_select_expiry_date))
                    return
                }
            }
        }
        validateInputs()
    }

    /**
     * With video restriction on, every checked restriction must hold a usable value and at least
     * one must be checked. For example, checking only the duration box while maxDuration is -1
     * shows the empty-duration message. With restriction off, the method goes straight to
     * saveCourse.
     */
    private fun validateRestrictions() {
        if (binding.llVideoSettings.switchVideoRestriction.isChecked) {
            var restrictionsCount = 0
            if (binding.llVideoSettings.cbMaxCount.isChecked) {
                if (binding.llVideoSettings.etMaxCount.text.isEmpty()) {
                    showMessage(getString(R.string.max_no_of_view_cant_empty))
                    return
                } else if (binding.llVideoSettings.etMaxCount.text.toString().toInt() <= 0) {
                    showMessage(getString(R.string.max_no_of_view_cant_zero))
                    return
                }
                restrictionsCount++
            }
            if (binding.llVideoSettings.cbMaxDuration.isChecked) {
                if (maxDuration == -1L) {
                    showMessage(getString(R.string.max_duration_cant_empty))
                    return
                }
                restrictionsCount++
            }


            if (restrictionsCount == 0) {
                showMessage(getString(R.string.please_input_atleast_one_restriction))
                return
            }
            saveCourse()
        } else {
            saveCourse()
        }
    }

    /**
     * Example: price 1000 and discount 100 give 900. With cbCalcBackEnd unchecked and
     * handlingFactor 2, effectivePrice is 900 + 18 = 918; with it checked, the total stays 900.
     * The charge label shows the percentage "(2.00 %)" for multiple plans and the amount 18.00 for
     * the other types.
     */
    private fun updatePriceDisplay() {
        if (binding.llCourseDetailsSection.etPrice.text.toString().isEmpty()) {
            effectivePrice = 0f
            binding.llCourseDetailsSection.tvFinalPriceResult.text = ""
            binding.llCourseDetailsSection.tvInternetCharges.text = getString(R.string.label_internet_charges_info)
            return
        }

        val coursePrice = binding.llCourseDetailsSection.etPrice.text.toString().toFloat()

        // A price of 0 or less marks the field with an error. In this case the early return leaves
        // effectivePrice and the breakdown as they were.
        if (coursePrice <= 0) {
            binding.llCourseDetailsSection.etPrice.setError(
                getString(R.string.course_price_cant_be_zero),
                DrawableUtils.getDrawable(R.drawable.ic_error_red, this)
            )
            binding.llCourseDetailsSection.tvInternetCharges.text = getString(R.string.label_internet_charges_info)
            return

        }
        // An empty or unfinished discount field (a lone ".") counts as 0, so the course price
        // stands as the discounted price.
        val coursePriceDiffValue: Float = if (binding.llCourseDetailsSection.etCoursePriceDiff.text.toString().isEmpty())
            0f else binding.llCourseDetailsSection.etCoursePriceDiff.text.toString().toFloatOrNull() ?: 0f
        val backEndCalc = binding.llCourseDetailsSection.cbCalcBackEnd.isChecked
        val coursePriceDiff = coursePrice - coursePriceDiffValue


        // A discount equal to or above the price marks the discount field. It also sets
        // effectivePrice to 0 so that validateAndSubmit rejects the form.
        if (coursePriceDiff <= 0) {
            binding.llCourseDetailsSection.etCoursePriceDiff.setError(
                getString(R.string.discount_must_less_than_original_price),
                DrawableUtils.getDrawable(R.drawable.ic_error_red, this)
            )

            effectivePrice = 0f
            binding.llCourseDetailsSection.tvFinalPriceResult.text = ""
            binding.llCourseDetailsSection.tvInternetCharges.text = getString(R.string.label_internet_charges_info)
            return
        }
        effectivePrice = if (backEndCalc) coursePriceDiff else run {

            coursePriceDiff + (coursePriceDiff * handlingFactor / 100)

        }

        binding.llCourseDetailsSection.tvFinalPriceResult.text = CurrencyFormatter.getInstance().format(
            effectivePrice.toString()
        )
        if (validityType == 3) binding.llCourseDetailsSection.tvInternetCharges.text = String.format(
            "%s (%s %%)",
            getString(R.string.label_internet_charges_info),
            String.format("%.2f", handlingFactor)
        )
        else
            binding.llCourseDetailsSection.tvInternetCharges.text = String.format(
                getString(R.string.label_internet_charges_info) + " (%s)",
                CurrencyFormatter.getInstance().formatAmountWithPrecision((coursePriceDiff * handlingFactor / 100).toString(), 2)
            )
        // Only a resale copy gets the share breakdown, which works on the raw price and discount
        // rather than on effectivePrice.
        if (maximumPrice==1){
            updatePriceBreakdown(coursePrice, coursePriceDiffValue)
        }
    }

    /**
     * Logs "course_edit_done" with the same fields that trackEvent sends, then runs the validation
     * chain.
     */
    internal fun onSaveClicked() {
        val map = HashMap<String, Any?>()
        courseId?.let { id -> map["course_id"] = id }
        map["course_name"] = "${overViewModel?.overViewCourseModel?.details?.name}"
        map["has_coupon"] = ViewUtils.isTrue(overViewModel?.overViewCourseModel?.metadata?.hasCoupon)
        map["screen_name"] = "course"
        Analytics.logEvent("course_edit_done", map, this)
        validateAndSubmit()
    }

    /**
     * course_id is added only when known. course_name comes from a string template, so a missing
     * overview is logged as the text "null".
     */
    private fun trackEvent(eventName:String){
        val map = HashMap<String, Any?>()
        courseId?.let { id -> map["course_id"] = id }
        map["course_name"] = "${overViewModel?.overViewCourseModel?.details?.name}"
        map["has_coupon"] = ViewUtils.isTrue(overViewModel?.overViewCourseModel?.metadata?.hasCoupon)
        map["screen_name"] = "course"
        Analytics.logEvent(eventName, map, this)
    }

    private fun checkImageAspectRatio(aspectRatio: Float) {
        // The ratio is rounded to two decimals and compared as text. A 1280×960 image gives
        // 1.333…, which becomes "1.33" and gets the green message; any other ratio gets the
        // warning.
        val ideaRatio = String.format("%.2f", aspectRatio)
        if (ideaRatio == "1.33") {
            val message = getString(R.string.image_fits_perfectly_course_msg)
            showImageFeedback(
                message = message,
                textColor = R.color.green_text,
                imageRes = R.drawable.ic_check_circle,
                tintColorRes = R.color.green_approved
            )

        } else {
            val message = getString(R.string.image_not_good_course_msg)
            showImageFeedback(
                message = message,
                textColor = R.color.yellow_warning_text,
                imageRes = R.drawable.ic_alert_dialog,
                tintColorRes = R.color.yellow_warning
            )
        }
    }

    /**
     * Replaces the whole organisation category list; a null list leaves it empty.
     */
    override fun Ta(list: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        categories2.clear()
        list?.let { categories2.addAll(it) }
    }

    private fun showImageFeedback(
        message: String,
        textColor: Int,
        imageRes: Int,
        tintColorRes: Int
    ) {
        binding.llCourseDetailsSection.tvImageAspectRatio.text = message
        binding.llCourseDetailsSection.tvImageAspectRatio.setTextColor(
            ContextCompat.getColor(this, textColor)
        )
        binding.llCourseDetailsSection.ivStatusIcon.setImageResource(imageRes)
        // MULTIPLY tinting colours the status icon with the given colour resource.
        binding.llCourseDetailsSection.ivStatusIcon.setColorFilter(
            ContextCompat.getColor(this, tintColorRes),
            PorterDuff.Mode.MULTIPLY
        )
    }

    /**
     * Stores the percentage on the presenter and reloads the plan rows from
     * presenter.validityOptions.
     */
    private fun onTaxPercentChanged(taxPercentage: Float) {
        presenter.handlingFactor = taxPercentage
        multipleValidityAdapter?.updateValidities(presenter.validityOptions)

    }

    /**
     * Appends to taxGstList and labels the spinner with each entry's key. showOverview preselects
     * by searching taxGstList, so it finds the course's slab only when this method has run before
     * it.
     */
    override fun V1(taxValuesArray: ArrayList<TaxGstModel>) {
        taxGstList.addAll(taxValuesArray)
        var arrayList = ArrayList<String>()
        taxGstList.forEach {
            arrayList.add(it.key)
        }

        binding.llCourseDetailsSection.spinnerTax.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, arrayList
        )

        binding.llCourseDetailsSection.spinnerTax.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedTax = taxGstList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Changes the instalment group only when instalments are enabled and active. It shows the
     * group when the chosen type differs from the loaded one and hides it otherwise.
     */
    private fun updateInstallmentVisibility() {
        if (ViewUtils.isTrue((overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled)) && ViewUtils.isTrue(
                (overViewModel?.overViewCourseModel?.installments?.isInstallmentActive)
            ))
            binding.llCourseDetailsSection.groupInstallment.visibility =
                ViewUtils.toVisibility(validityType != initialValidityType)
    }

    /**
     * Everything here depends on the multiple-validity flag. The adapter gets the currency symbol,
     * or an empty string when none is set, and the presenter's edit mode, and then the presenter
     * is asked for the plans.
     */
    fun setupMultipleValidities() {
        if(isFeatureEnabled(presenter.getDataManager().getCourseMultipleValidityEnabled())) {
            val symbol = presenter.getOrganizationDetails()?.currencySymbol.orEmpty()
            multipleValidityAdapter = MultipleValidityAdapter(ArrayList(), multipleValidityListener, symbol).apply {
                setEditMode(presenter.getEditMode())
            }
            presenter.fetchValidityPlans()
            binding.llCourseDetailsSection.rvMultipleValidities.adapter = multipleValidityAdapter
        }
    }

    /**
     * onCreate calls this right after setupUi, which has already requested
     * fetchCourseDetails(courseId, false); this is the presenter's call without arguments.
     */
    fun fetchDetails() {
        presenter.fetchCourseDetails()
    }

    /**
     * tvValidityType opens the hidden spValidity on click. Each selection is matched by its text
     * against the AppConstants values, shows that type's fields and sets validityType. The price
     * summary and instalment group are then refreshed.
     */
    fun setupValidityDropdown() {
        binding.llCourseDetailsSection.tvValidityType.setOnClickListener {
            binding.llCourseDetailsSection.spValidity.performClick()
        }
        ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,validityTypeList).also {
            binding.llCourseDetailsSection.spValidity.adapter = it
        }
        binding.llCourseDetailsSection.spValidity.onItemSelectedListener = object:AdapterView.OnItemSelectedListener{
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                binding.llCourseDetailsSection.tvValidityType.text = validityTypeList[position]
                hideValidityFields()
                // For a reseller copy the hint appears for every type; only the multiple-plan
                // branch hides it again.
                if (isResellerEnabled()) binding.llMultipleValidityHint.visibility = View.VISIBLE
                if (validityTypeList[position] == AppConstants.ValidityType.SINGLE_VALIDITY.value)  {
                    binding.llCourseDetailsSection.tvValidityDescription.text = getString(R.string.label_single_validity_description)
                    binding.llCourseDetailsSection.llValidity.show()
                    binding.llCourseDetailsSection.llPriceDetails.show()
                    setValidityType(0)

                }
                else if (validityTypeList[position] == AppConstants.ValidityType.COURSE_WITH_EXPIRY_DATE.value) {
                    binding.llCourseDetailsSection.tvValidityDescription.text = getString(R.string.label_expiry_date_validity_description)
                    binding.llCourseDetailsSection.llExpiry.show()
                    binding.llCourseDetailsSection.llPriceDetails.show()
                    setValidityType(1)

                }
                else if (validityTypeList[position] == AppConstants.ValidityType.LIFETIME_VALIDITY.value){
                    binding.llCourseDetailsSection.tvValidityDescription.text = getString(R.string.label_lifetime_validity_description)
                    binding.llCourseDetailsSection.llPriceDetails.show()
                    setValidityType(2)

                }
                else if(validityTypeList[position] == AppConstants.ValidityType.MULTIPLE_VALIDITY.value){
                    setValidityType(3)
                    // Choosing multiple plans on a reseller copy also switches sharing off, which
                    // in turn clears the coupon fields through onCouponToggled.
                    if (isResellerEnabled()) { binding.llMultipleValidityHint.visibility = View.GONE
                            binding.llResellSettings.switchShareable.isChecked = false}
                    binding.llCourseDetailsSection.tvValidityDescription.text = getString(R.string.label_multiple_validity_description)
                    binding.llCourseDetailsSection.rvMultipleValidities.show()
                    // The plan rows get 0 while swFreeCourse is checked and handlingFactor
                    // otherwise, the same rule that onInternetHandlingChecked applies.
                    onTaxPercentChanged(if (binding.llCourseDetailsSection.swFreeCourse.isChecked) 0f else handlingFactor)

                }
                updatePriceDisplay()
                updateInstallmentVisibility()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }

        }
    }

    /** A reseller's copy of the course (opened with PARAM_IS_RESELLER). */
    private fun isResellerEnabled(): Boolean = intent.getBooleanExtra(PARAM_IS_RESELLER, false)

    fun setValidityType(type: Int) {
        this@EditCourseActivity.validityType = type
    }

    /**
     * Writes the duration label into includedCoupon.tvPrice only when both swCouponCode and
     * swCouponCodeCleared are checked. In every other case it resets maxDuration to -1, which
     * onDurationSelected then replaces.
     */
    fun setPriceValue(price: String) {
        if (binding.includedCoupon.swCouponCode.isChecked) {
            if (binding.includedCoupon.swCouponCodeCleared.isChecked) {
                binding.includedCoupon.tvPrice.text = price
            } else {
                maxDuration = -1L
            }
        } else {
            maxDuration = -1L
        }
    }

    /**
     * setupUi builds the image sheet once, and tapping ivCourseImage shows it. Upload, delete and
     * close are wired to the handlers above, and the show listener decides whether delete is
     * visible.
     */
    fun showImageOptions() {
        imageBottomSheet = BottomSheetDialog(this)
        val dialogImage = BottomSheetImageBinding.inflate(layoutInflater)
        val uploadImageTextView = dialogImage.tvUpload
        uploadImageTextView.text = getText(R.string.label_upload_image)
        uploadImageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upload_gray, 0, 0, 0)
        uploadImageTextView.visibility = View.VISIBLE

        uploadImageTextView.setOnClickListener { v -> onPickImageClicked() }

        val deleteImageTextView = dialogImage.tvDelete
        deleteImageTextView.text = getText(R.string.label_delete_image)
        deleteImageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0)
        deleteImageTextView.visibility = View.VISIBLE

        deleteImageTextView.setOnClickListener { v -> onRemoveImageClicked(deleteImageTextView) }
        dialogImage.ivClose.setOnClickListener { v -> onImageSheetCancelClicked() }

        imageBottomSheet?.setOnShowListener { di -> onImageSheetShown(dialogImage) }

        imageBottomSheet?.setContentView(dialogImage.root)
    }

    /**
     * Lists the given categories in a new sheet. A click closes the sheet, looks up the id in
     * categories2 and puts that category into the row at position. A null or empty id selects
     * nothing.
     */
    fun showCategoryPicker(categories: ArrayList<CategoryResponseModel.CategoryResponse>, position: Int) {
        categoriesBottomSheet = BottomSheetDialog(this)

        val view = getLayoutInflater().inflate(R.layout.layout_categories_bottom_sheet_list, null)
        val rvCategories = view.findViewById<RecyclerView>(R.id.rv_categories)!!
        val ivClose = view.findViewById<ImageView>(R.id.close)!!

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = CategorySheetAdapter(this@EditCourseActivity, categories, false, object : CategorySheetAdapter.OnItemClickListener {
            override fun onCategoryClick(id: String?) {
                this@EditCourseActivity.categoriesBottomSheet?.dismiss()
                for (category in this@EditCourseActivity.categories2) {
                    if (!id.isNullOrEmpty() && category.id == id.toInt()) {
                        this@EditCourseActivity.categoryAdapter?.selectCategory(position, category)
                    }
                }
            }
        })

        rvCategories.layoutManager = layoutManager
        rvCategories.adapter = adapter

        ivClose.setOnClickListener { onCategorySheetCloseClicked() }

        categoriesBottomSheet?.setContentView(view)
        categoriesBottomSheet?.show()
    }

    /**
     * The presenter must be injected before it is attached; onDestroy detaches it again.
     */
    fun initPresenter() {
        activityComponent?.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Numbers the five sections 1 to 5. For a course that is not the user's own, showOverview
     * hides the sharing section and renumbers steps three and four to 2 and 3.
     */
    fun setStepLabels() {
        binding.stepOne.tvStepNumber.text = "1"
        binding.stepOne.tvStepTitle.setText(R.string.label_course_details)

        binding.stepTwo.tvStepNumber.text = "2"
        binding.stepTwo.tvStepTitle.setText(R.string.label_course_sharing)
        binding.stepTwo.tvStepAction.setText(R.string.edit_permissions)
        binding.stepTwo.tvStepAction.visibility = View.VISIBLE

        binding.stepThree.tvStepNumber.text = "3"
        binding.stepThree.ivStepInfo.visibility = View.VISIBLE
        binding.stepThree.tvStepTitle.text = getString(R.string.course_offline_material)

        binding.stepFour.tvStepNumber.text = "4"
        binding.stepFour.tvStepTitle.setText(R.string.label_course_video_restriction)

        binding.stepFive.tvStepNumber.text = "5"
        binding.stepFive.tvStepTitle.setText(R.string.offline_access_permission)
    }

    /**
     * The price and discount watchers recompute the summary on every edit. btnCourseInfo opens the
     * expiry date picker, and stepFour's action is bound to ignoreClick.
     */
    fun setupListeners() {
        binding.llCourseDetailsSection.tvInternational.setOnClickListener { onTaxCheckboxClicked() }
        binding.llCourseDetailsSection.ivCourseImage.setOnClickListener { imageBottomSheet?.show() }

        binding.includedCoupon.tvPrice.setOnClickListener { showDatePicker() }

        binding.stepTwo.tvStepAction.setOnClickListener { openResellPermissions() }

        binding.llCourseDetailsSection.btnAddPlan.setOnClickListener { multipleValidityListener.onAddClicked() }

        // Detail Section
        binding.llCourseDetailsSection.swFreeCourse.setOnCheckedChangeListener { buttonView, isCheck ->
            onInternetHandlingChecked(isCheck)
        }
        binding.llCourseDetailsSection.swOption1.setOnCheckedChangeListener { buttonView, isCheck ->
            onOption1Checked(
                buttonView,
                isCheck
            )
        }
        binding.llCourseDetailsSection.swOption2.setOnCheckedChangeListener { buttonView, isCheck ->
            onOption2Checked(
                buttonView,
                isCheck
            )
        }
        binding.llCourseDetailsSection.swOption3.setOnCheckedChangeListener { buttonView, isCheck ->
            onOption3Checked(
                buttonView,
                isCheck
            )
        }

        // Coupon Section
        binding.llResellSettings.switchShareable.setOnCheckedChangeListener { buttonView, isCheck ->
            onCouponToggled(
                buttonView,
                isCheck
            )
        }
        binding.includedCoupon.swCouponCode.setOnCheckedChangeListener { buttonView, isCheck ->
            onCouponCodeToggled(
                buttonView,
                isCheck
            )
        }
        binding.includedCoupon.swCouponText.setOnCheckedChangeListener { buttonView, isCheck ->
            onCouponTextToggled(
                buttonView,
                isCheck
            )
        }
        binding.includedCoupon.swCouponCodeCleared.setOnCheckedChangeListener { buttonView, isCheck ->
            onCouponCodeCleared(
                buttonView,
                isCheck
            )
        }

        binding.llCourseDetailsSection.etPrice.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every edit to the price or discount rebuilds the summary.
            override fun afterTextChanged(s: Editable?) {
                updatePriceDisplay()
            }
        })

        binding.llCourseDetailsSection.etCoursePriceDiff.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                updatePriceDisplay()
            }
        })

        binding.llCourseDetailsSection.btnCourseInfo.setOnClickListener { onExpiryDateClicked(it) }
        binding.stepFour.tvStepAction.setOnClickListener { ignoreClick(it) }
        binding.btnSave.setOnClickListener { onSaveButtonClicked(it) }
        binding.layoutPayment.swPaymentType.setOnCheckedChangeListener { buttonView, isCheck ->
            onPaymentTypeChanged(
                buttonView,
                isCheck
            )
        }
        binding.layoutPayment.swFeature.setOnCheckedChangeListener { buttonView, isCheck ->
            onFeatureToggled(
                buttonView,
                isCheck
            )
        }
    }

    /**
     * Request code 233 returns a picked photo, 1235 returns sub-category picks for a category row,
     * and 12323 returns the edited resale permissions. Results that are cancelled or have no data
     * are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            233 -> if (resultCode == Activity.RESULT_OK && intent?.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS") != null) {
                val selectedAttachmentPath = intent.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                if (!selectedAttachmentPath.isNullOrEmpty()) {
                    selectedAttachmentPath.forEach { uri ->
                        val uFile = FileUtils2.getPath(this, uri.toString()) ?: ""
                        courseUniqueId = uFile
                    }
                    ImageLoader.loadImage(binding.llCourseDetailsSection.ivCourseImage, courseUniqueId)
                    val courseImageOptions = BitmapFactory.Options()
                    // inJustDecodeBounds reads only the width and height, so the ratio is computed
                    // without loading the pixels. For example, 1600×1200 gives 1.33.
                    courseImageOptions.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(File(courseUniqueId).absolutePath, courseImageOptions)
                    val imageHeight = courseImageOptions.outHeight
                    val imageWidth = courseImageOptions.outWidth
                    val ratio = imageWidth.toFloat() / imageHeight.toFloat()
                    checkImageAspectRatio(ratio)
                }
            }

            1235 -> if (resultCode == Activity.RESULT_OK && intent?.getParcelableArrayListExtra<NameId>("param_selected_items") != null) {
                val selectedItems = intent.getParcelableArrayListExtra<NameId>("param_selected_items")
                val id = intent.getIntExtra("PARAM_CAT_ID", -1)
                val position = intent.getIntExtra("PARAM_POS", -1)
                // Sub-category picks are applied only when both the category id and the row
                // position came back.
                if (id != -1 && position != -1) {
                    categoryAdapter?.setSelectedItems(position, selectedItems as ArrayList<NameId>)
                }
            }

            12323 -> if (resultCode == Activity.RESULT_OK && intent != null) {
                val permissions = intent.getParcelableArrayListExtra<SharedPermission>("PARAM_PERMISSIONS_LIST")
                // An empty returned list keeps the current permissions instead of clearing them.
                if (!permissions.isNullOrEmpty()) {
                    resellPermissions.clear()
                    resellPermissions.addAll(permissions)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditCourseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        calendar = Calendar.getInstance()
        // A missing course id gives -1 and triggers onBackPressed; the rest of onCreate still runs
        // after that call.
        courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
        if (courseId == -1) {
            onBackPressed()
        }
        // Must come before the presenter is read for the feature flag below.
        initPresenter()

        // Multiple validity is only offered for own courses when the flag is set
        validityTypeList = if (presenter.getDataManager().getCourseMultipleValidityEnabled().asBoolean() && !intent.getBooleanExtra(PARAM_IS_RESELLER, false) && !intent.getBooleanExtra(PARAM_IS_SHAREABLE, false)) {
            arrayListOf(AppConstants.ValidityType.SINGLE_VALIDITY.value, AppConstants.ValidityType.COURSE_WITH_EXPIRY_DATE.value, AppConstants.ValidityType.LIFETIME_VALIDITY.value, AppConstants.ValidityType.MULTIPLE_VALIDITY.value)
        } else {
            arrayListOf(AppConstants.ValidityType.SINGLE_VALIDITY.value, AppConstants.ValidityType.COURSE_WITH_EXPIRY_DATE.value, AppConstants.ValidityType.LIFETIME_VALIDITY.value)
        }
        // Runs after validityTypeList is assigned, which setupValidityDropdown needs.
        setupUi()
        fetchDetails()

        // showOverview has not run yet, so selectedSubCategoryId still holds its initial -1 here.
        binding.llCourseDetailsSection.subCategoryTitle.visibility = selectedSubCategoryId.isValid().toVisibility()
        binding.llCourseDetailsSection.subCategoryField.visibility = selectedSubCategoryId.isValid().toVisibility()
        binding.llCourseDetailsSection.subCategoryDivider.visibility = selectedSubCategoryId.isValid().toVisibility()
        handler = Handler(Looper.getMainLooper())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the presenter and drops queued handler posts, so a late upload failure does not
        // touch the finished screen.
        presenter.onDetach()
        handler?.removeCallbacksAndMessages(null)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showOverview(overViewModel: GetOverviewModel.OverViewModel?) {
        this.overViewModel = overViewModel
        // A value of 1 is treated as an own course throughout: owner-only settings are enabled and
        // resell fields are filled.
        courseStatus = overViewModel?.overViewCourseModel?.metadata?.isOwn
        selectedCategoryId = overViewModel?.overViewCourseModel?.metadata?.taxGSTValue
        selectedSubCategoryId = overViewModel?.overViewCourseModel?.metadata?.taxGSTEnabled

        var categorySelectedIndex: Int  = 0
        // Picks the last taxGstList position whose value equals the course's stored slab, or
        // position 0 when none matches.
        taxGstList.forEachIndexed { index, s ->
            val value = s.value
            if (selectedCategoryId != null && value == selectedCategoryId) {
                categorySelectedIndex = index
            }

        }

        binding.llCourseDetailsSection.spinnerTax.setSelection(categorySelectedIndex)
        maximumPrice = overViewModel?.overViewCourseModel?.metadata?.isReselling

        val sharePercentage: Float = (overViewModel?.overViewCourseModel?.priceDetails?.resalePricing?.
        priceShare?.toFloat())?:0f
        discountValue = (sharePercentage * 0.01f)

        updateEditableFields(overViewModel?.overViewCourseModel?.metadata)

        // The restriction note is shown for every course that is not a resale copy.
        if (maximumPrice != 1) {
            binding.llVideoSettings.tvRestrictionNote.visibility = View.VISIBLE
        } else {
            binding.llVideoSettings.tvRestrictionNote.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.details?.let {
                // The thumbnail is loaded as a bitmap so its width and height can be used for the
                // aspect-ratio message. The placeholder drawable covers both the loading and the
                // error state.
                imageUrl = it.thumbnail.toString()
                val options = RequestOptions()
                    .placeholder(ContextCompat.getDrawable(this, co.valmera.app.R.drawable.course_placeholder))
                    .error(ContextCompat.getDrawable(this, co.valmera.app.R.drawable.course_placeholder))
                Glide.with(this)
                    .asBitmap()
                    .apply(options)
                    .load(imageUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            binding.llCourseDetailsSection.ivCourseImage.setImageBitmap(resource)
                            val imageRatio = resource.width.toFloat() / resource.height.toFloat()
                            checkImageAspectRatio(imageRatio)
                        }
                    })
                binding.llCourseDetailsSection.etCourseName.setText(it.name)
                binding.llCourseDetailsSection.etCourseDescription.setText(it.description)
            }
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.metadata?.let { metaData ->
                binding.llCourseDetailsSection.etPrice.setText(metaData.price.toString())
                binding.llCourseDetailsSection.etCoursePriceDiff.setText(metaData.discount.toString())

                binding.llDeliverySettings.switchPhysicalDelivery.isChecked = metaData.isPhysicalDeliveryEnabled.asBoolean()
                // The checkbox and the spinner's enabled state test for the value 1. The position
                // mapping below covers 3, 5, 7, 10, 12 and 15 in setupSpinners' order, and other
                // values leave the spinner where it was.
                binding.llDeliverySettings.cbTentativeDelivery.isChecked = metaData.tentativeDeliveryDays.isEqualTo(1)
                binding.llDeliverySettings.spinnerTentativeDays.isEnabled = metaData.tentativeDeliveryDays.isEqualTo(1)
                when (metaData.tentativeDeliveryDays) {
                    3 -> binding.llDeliverySettings.spinnerTentativeDays.setSelection(0)
                    5 -> binding.llDeliverySettings.spinnerTentativeDays.setSelection(1)
                    7 -> binding.llDeliverySettings.spinnerTentativeDays.setSelection(2)
                    10 -> binding.llDeliverySettings.spinnerTentativeDays.setSelection(3)
                    12 -> binding.llDeliverySettings.spinnerTentativeDays.setSelection(4)
                    15 -> binding.llDeliverySettings.spinnerTentativeDays.setSelection(5)
                }
            }
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.priceDetails?.let { priceDetails ->
                priceDetails.handlingFactor?.let {
                   // handlingFactor keeps its previous value when the overview has none. The fee
                   // switch is only ever turned on here, never off.
                   handlingFactor  = it.toFloat()
                }
                if (priceDetails.ifFeeHandledByTutor == 1) binding.llCourseDetailsSection.switchFeeHandledByTutor.isChecked = true
            }
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.duration?.let { duration ->
                if (duration.isLifetime == 1) {
                    // Turning a validity switch on fires its listener, which sets validityType to
                    // 2, 1 or 0. The when block near the end of this method reads that value.
                    binding.llCourseDetailsSection.swOption3.isChecked = true
                    binding.llCourseDetailsSection.groupInstallment.visibility = View.GONE
                } else if (duration.isExpiryFixed == 1) {
                    binding.llCourseDetailsSection.swOption2.isChecked = true
                    // fixedExpiryDate arrives as "MM-dd-yyyy" and is shown in DATE_FORMAT, the
                    // reverse of the conversion in saveCourse.
                    binding.llCourseDetailsSection.tvExpiryDate.text = DateUtils2.convert(duration.fixedExpiryDate, "MM-dd-yyyy", DateUtils2.DATE_FORMAT)
                    binding.llCourseDetailsSection.groupInstallment.visibility = View.GONE
                } else {
                    binding.llCourseDetailsSection.swOption1.isChecked = true
                    binding.llCourseDetailsSection.groupInstallment.visibility = View.GONE
                    val expiryDateValue = duration.expiryDateValue
                    binding.llCourseDetailsSection.etValidity.setText(expiryDateValue.toString())

                    // Selects the spinner unit whose id matches expiryDateType. return@let leaves
                    // the duration block at the first match.
                    expiryDateTypes.forEachIndexed { index, s ->
                        if (s.id == duration.expiryDateType) {
                            selectedNameId = s
                            binding.llCourseDetailsSection.tvValidityType.text = s.name

                            binding.llCourseDetailsSection.spinnerValidityType.setSelection(index)
                            return@let
                        }

                    }
                }
            }
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.taxDetails?.let { taxDetails ->
                if (taxDetails.ifInclude == 1) {
                    binding.llCourseDetailsSection.taxTitle.visibility = View.VISIBLE
                    binding.llCourseDetailsSection.taxInfo.visibility = View.VISIBLE
                    binding.llCourseDetailsSection.spinnerTax.visibility = View.VISIBLE
                    binding.llCourseDetailsSection.switchTax.isChecked = true
                }
            }
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.videoRestrictionModel?.let { videoRestrictionModel ->
                if (videoRestrictionModel.isWebVideoAllowed == 1) binding.llVideoSettings.switchWebVideo.isChecked =
                    true
                if (videoRestrictionModel.isVideoRestricted == 1) {
                    binding.llVideoSettings.switchVideoRestriction.isChecked = true
                    val videoMaxCount = videoRestrictionModel.videoMaxCount
                    // -1 means no limit for both the view count and the duration, so the boxes
                    // stay unchecked.
                    if (videoMaxCount != -1) {
                        binding.llVideoSettings.cbMaxCount.isChecked = true
                        binding.llVideoSettings.etMaxCount.setText(videoMaxCount.toString())
                    }
                    val videoMaxDuration = videoRestrictionModel.videoMaxDuration
                    if (videoMaxDuration != -1L) {
                        binding.llVideoSettings.cbMaxDuration.isChecked = true
                        maxDuration = videoMaxDuration
                        binding.llVideoSettings.tvMaxDuration.text = TimeUtils.formatDuration(this, videoMaxDuration)
                    }
                }
            }
        }

        if (courseStatus == 1) {
            // Resale values are filled only for an own course that is shareable. Physical delivery
            // is locked while the course is shareable, and the reseller share row is hidden for
            // own courses.
            overViewModel?.overViewCourseModel?.metadata?.isShareable?.let {
                if (it == 1) {
                    binding.llResellSettings.switchShareable.isChecked = true
                    overViewModel?.overViewCourseModel?.priceDetails?.resalePricing?.let { resalePricing ->
                        resalePricing.minPrice?.let { value ->
                            binding.llResellSettings.etMinPrice.setText(value)
                        }
                        resalePricing.priceShare?.let { value ->
                            binding.llResellSettings.etPriceShare.setText(value)
                        }
                    }
                }
            }

            binding.llDeliverySettings.switchPhysicalDelivery.isEnabled = !(overViewModel?.overViewCourseModel?.metadata?.isShareable.asBoolean())

            binding.llCourseDetailsSection.llResellerShare.visibility = View.GONE

        } else {
            if (maximumPrice == 1) {

                binding.llCourseDetailsSection.llTaxSection.visibility = View.GONE

                // An editable price feeds the breakdown from coursePrice. Otherwise the reseller
                // minimum price is used, and any exception from that call is logged instead of
                // thrown.
                overViewModel?.overViewCourseModel?.priceDetails?.let { priceDetails ->
                    val isPriceEditable =
                        overViewModel?.overViewCourseModel?.metadata?.isPriceEditable == 1
                    if (isPriceEditable) {
                        val price = priceDetails.coursePrice?.toFloat() ?: 0f
                        updatePriceBreakdown(price, priceDetails.discount?.toFloat() ?: 0f)
                    } else {
                        priceDetails.resalePricing?.resellerMinimumPrice?.let { price ->
                            val courseMinPrice = price.toFloat()
                            try {
                                updatePriceBreakdown(courseMinPrice, priceDetails.discount?.toFloat() ?: 0f)
                            } catch (e: Exception) {
                                ExceptionLogger.log(e)
                            }
                        }
                    }
                }

                binding.llCourseDetailsSection.llResellerShare.visibility = View.VISIBLE
            }
            // Courses that are not the user's own lose the sharing section, and their video and
            // document settings are disabled.
            binding.llCourseSharing.visibility = View.GONE
            binding.llVideoSettings.switchWebVideo.isEnabled = false
            binding.llVideoSettings.switchVideoRestriction.isEnabled = false
            binding.llDocSettings.switchDocDownloadable.isEnabled = false
            binding.llVideoSettings.cbMaxCount.isEnabled = false
            binding.llVideoSettings.etMaxCount.isEnabled = false
            binding.llVideoSettings.cbMaxDuration.isEnabled = false
            binding.llVideoSettings.cbUpdateExistingVideo.visibility = View.GONE

            binding.stepThree.tvStepNumber.setText("2")
            binding.stepFour.tvStepNumber.setText("3")
        }

        val categoryList = overViewModel?.overViewCourseModel?.categories
        // A non-null list replaces the current categories. The adapter also learns whether the
        // course is a resale copy.
        categoryList?.let {
            categories.clear()
            categories.addAll(categoryList)
            categoryAdapter?.updateCategories(categories)
            categoryAdapter?.setReselling(maximumPrice == 1)
        }

        // If no categories exist show a blank category
        if(categories.isEmpty()) {
            val categoryResponse = CategoryResponseModel.CategoryResponse().apply {
                subCat = ArrayList()
                name = getString(co.valmera.app.R.string.new_empty_category)
                id = -1
            }
            categories.add(categoryResponse)
            categoryAdapter?.updateCategories(categories)
        }

        // Cleared first, so a repeated overview does not duplicate permissions.
        resellPermissions.clear()
        overViewModel?.overViewCourseModel?.createdBy?.sharedPermissions?.let {
            resellPermissions.addAll(it)
        }

        // The edit-permissions action appears only when canEditPermissions is 1 and at least one
        // permission exists.
        val isEditable = overViewModel?.overViewCourseModel?.metadata?.canEditPermissions == 1
        if (isEditable && resellPermissions.size > 0) {
            binding.stepTwo.tvStepAction.visibility = View.VISIBLE
        } else {
            binding.stepTwo.tvStepAction.visibility = View.GONE
        }

        binding.llDocSettings.switchDocDownloadable.isChecked =
            overViewModel?.overViewCourseModel?.metadata?.isDocDownloadable.asBoolean()
        // Taken after the loaded values are in the form, so later comparisons measure the user's
        // edits against them.
        readFormFields()

        overViewModel?.overViewCourseModel?.metadata?.let { metaData ->

            binding.llCourseDetailsSection.llTaxSection.visibility = (metaData.enableTax == null || metaData.enableTax != 0).toVisibility()
            binding.llCourseDetailsSection.switchFeeHandledByTutor.visibility = (metaData.enableHandlingFee == null || metaData.enableHandlingFee != 0).toVisibility()
            binding.llCourseDetailsSection.tvInternetCharges.visibility = (metaData.enableHandlingFee == null || metaData.enableHandlingFee != 0).toVisibility()
            binding.llCourseSharing.visibility = (metaData.contentMarketAccessStatus == null || metaData.contentMarketAccessStatus != 0).toVisibility()

            courseSharingVisible = binding.llCourseSharing.visibility == View.VISIBLE

            // saveCourse reads these two values to decide whether the tax and fee switches are
            // sent as shown.
            lastSelectedMode = metaData.enableTax
            feeHandledByTutor = metaData.enableHandlingFee
        }

        // Organisations whose isInternational value reads as true get no tax settings section.
        if ((presenter.getOrganizationDetails())?.isInternational.asBoolean()) binding.llTaxSettings.hide() else binding.llTaxSettings.show()

        // validityType was set by the switch listeners fired above. This records it as the loaded
        // type and moves the dropdown, whose listener then sets the type again from the spinner
        // position. When it is still -1, neither changes here.
        when (validityType) {
            0 -> {
                initialValidityType = 0
                binding.llCourseDetailsSection.spValidity.setSelection(0)
            }

            1 -> {
                initialValidityType = 1
                binding.llCourseDetailsSection.spValidity.setSelection(1)
            }

            2 -> {
                initialValidityType = 2
                binding.llCourseDetailsSection.spValidity.setSelection(2)
            }
        }

        // With the flag on and multiple plans saved on the course, this overrides the type chosen
        // above. It sets the loaded type to 3, passes the plans to the presenter and pushes 0 as
        // the factor when the tutor absorbs the fee.
        if (presenter.getDataManager().getCourseMultipleValidityEnabled().asBoolean() && overViewModel?.overViewCourseModel?.multipleValiditySelected.asBoolean()) {

            initialValidityType = 3

            binding.llCourseDetailsSection.spValidity.setSelection(3)

            overViewModel?.overViewCourseModel?.multipleValidity?.let {
                presenter.setMultipleValidity(it)

                val selectedFactor = if(!binding.llCourseDetailsSection.switchFeeHandledByTutor.isChecked) handlingFactor else 0f
                onTaxPercentChanged(selectedFactor)
            }
        }
        // A final recompute once all loaded prices, factors and types are in place.
        updatePriceDisplay()
    }

    fun ignoreClick(view: View?) {
        // NO OP
    }
}
