package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.content.Intent
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TaxGstModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import com.google.gson.reflect.TypeToken
import gs.Gson
import gs.JsonArray
import gs.JsonObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import mc.CourseEditView
import mc.Presenter
import ob.ViewUtils
import pi.DateUtils2
import rb.DatePickerFragment
import s7.ActivityEditCourseBinding

class EditCourseActivity: BaseActivity(), CourseEditView {

    /**
     * Hides every validity and price view, including the multiple-validity list.
     */
    fun hideValidityFields() {
        ViewUtils.hide(binding.llCourseDetailsSection.llValidity)
        ViewUtils.hide(binding.llCourseDetailsSection.llExpiry)
        ViewUtils.hide(binding.llCourseDetailsSection.llPriceDetails)
        ViewUtils.hide(binding.llCourseDetailsSection.rvMultipleValidities)
    }

    /**
     * Snapshots the current form state into the fields that saveCourse later compares against, to
     * detect whether validity or delivery settings changed since this snapshot was taken.
     */
    fun readFormFields() {
        courseName = binding.llCourseDetailsSection.etValidityDuration.text.toString()
        courseDescription = binding.llCourseDetailsSection.tvValidity.text.toString()
        courseSlug = binding.llCourseDetailsSection.tvExpiryDate.text.toString()
        isFreeCourse = binding.llCourseDetailsSection.rbValidityDuration.isChecked
        hasPendingChanges = binding.llCourseDetailsSection.rbValidityFixedDate.isChecked
        initialFlagC = binding.llCourseDetailsSection.rbValidityLifetime.isChecked
        hasChanges = binding.llDeliverySettings.switchPhysicalDelivery.isChecked
    }

    override fun showMessage2(s: String?) {
        showMessage(s)
    }

    lateinit var binding: ActivityEditCourseBinding
    var categoryAdapter: CategoryPicker? = null
    var calendar: Calendar? = null
    var courseId: Int? = 0
    var overViewModel: GetOverviewModel.OverViewModel? = null
    var courseName: String? = null
    var courseDescription: String? = null
    var courseSlug: String? = null
    var isFreeCourse= false
    var hasPendingChanges = false
    var initialFlagC = false
    var hasChanges = false
    @Inject
    lateinit var presenter: Presenter<CourseEditView>

    var validityType = 0

    private lateinit var selectedCategory: NameId
    private lateinit var resellPermissions: ArrayList<ResellPermissionModel>
    private lateinit var imageUrl: String
    private lateinit var courseUniqueId: String
    private var maxDuration = 0L
    private lateinit var selectedTax: TaxGstModel
    private var feeHandledByTutor: Int? = null
    private var lastSelectedMode: Int? = null

    companion object {
        fun createIntent(context: Context, courseId: Int, isFromReseller: Boolean, isFromShareable: Boolean): Intent = Intent(context, EditCourseActivity::class.java).apply {
            putExtra("PARAM_COURSE_ID", courseId)
            putExtra("PARAM_IS_RESELLER", isFromReseller)
            putExtra("PARAM_IS_SHAREABLE", isFromShareable)
        }
    }

    fun showExpiryDatePicker() {
        val datePickerFragment = DatePickerFragment()
        calendar?.let {
            datePickerFragment.setInitialDate(it[Calendar.YEAR], it[Calendar.MONTH], it[Calendar.DAY_OF_MONTH])
            // The minimum date is now, so past expiry dates cannot be picked. With a null
            // calendar, the picker opens with no initial date, no limit and no listener.
            datePickerFragment.setMinDate(Calendar.getInstance().timeInMillis)
            datePickerFragment.setOnDateSetListener { year, month, dayOfMonth ->
                it.set(Calendar.YEAR, year)
                it.set(Calendar.MONTH, month)
                it.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                binding.llCourseDetailsSection.tvExpiryDate.text =
                        SimpleDateFormat(DateUtils2.inputFormat, Locale.getDefault()).format(it.time)
            }
        }
        datePickerFragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    fun saveCourse() {
        val params = JsonObject()
        val newPermission = JsonObject()
        val maxCountObj = JsonObject()
        val categoryMap = JsonObject()
        params.addProperty("courseId", courseId)
        params.addProperty("isWebVideoAllowed", if (binding.llVideoSettings.switchWebVideo.isChecked) 1 else 0)
        params.addProperty("isShareable", if (binding.llResellSettings.switchShareable.isChecked) 1 else 0)
        params.addProperty("isVideoRestricted", if (binding.llVideoSettings.switchVideoRestriction.isChecked) 1 else 0)

        // With no recorded mode, tax is forced off regardless of the switch. Otherwise both tax
        // flags mirror switchTax.
        if(ViewUtils.isNullOrEmpty(lastSelectedMode)){
            params.addProperty("isTaxEnabled", 0)
            params.addProperty("taxGSTEnabled", 0)
        }
        else{
            params.addProperty("isTaxEnabled", if (binding.llCourseDetailsSection.switchTax.isChecked) 1 else 0)
            params.addProperty("taxGSTEnabled", if (binding.llCourseDetailsSection.switchTax.isChecked) 1 else 0)
        }
        // With no recorded value, the tutor is assumed to handle the fee (1) regardless of the
        // switch.
        if(ViewUtils.isNullOrEmpty(feeHandledByTutor)){
            params.addProperty("ifFeeHandledByTutor", 1)
        } else{
            params.addProperty("ifFeeHandledByTutor", if (binding.llCourseDetailsSection.switchFeeHandledByTutor.isChecked) 1 else 0)
        }

        // The GST value is sent only for a real tax choice (value not -1), with tax switched on
        // and isInternational null or empty.
        if(selectedTax.value != -1 &&
                binding.llCourseDetailsSection.switchTax.isChecked && ViewUtils.isNullOrEmpty(presenter.getOrganizationDetails()
                        ?.isInternational))
            params.addProperty("taxGSTValue", selectedTax.value)
        params.addProperty("name", binding.llCourseDetailsSection.etCourseName.text.toString().trim())
        params.addProperty("description", binding.llCourseDetailsSection.etCourseDescription.text.toString().trim())
        params.addProperty("isDocDownloadable", if (binding.llDocSettings.switchDocDownloadable.isChecked) 1 else 0)
        params.addProperty("isPhysicalDeliveryEnabled", ViewUtils.boolToInt(binding.llDeliverySettings.switchPhysicalDelivery.isChecked))
        // The tentative-delivery value is taken from selectedCategory.id when the checkbox is
        // ticked. selectedCategory is lateinit, so it must be assigned before saving.
        params.addProperty("tentativeDeliveryDays", if (binding.llDeliverySettings.cbTentativeDelivery.isChecked) selectedCategory.id else 0)
        // An empty price becomes 0.0, but the payload is built only when price text is present.
        // Non-numeric text throws from toFloat.
        val finalPrice = if (binding.llCourseDetailsSection.etPrice.text.toString().isEmpty()) 0.0f else
            binding.llCourseDetailsSection.etPrice.text.toString().toFloat()
        val discount = if (binding.llCourseDetailsSection.etDiscount.text.toString().isEmpty()) 0.0f else
            binding.llCourseDetailsSection.etDiscount.text.toString().toFloat()
        when {
            binding.llCourseDetailsSection.etPrice.text.toString().isNotEmpty() -> {
                params.addProperty("price", finalPrice)
                params.addProperty("discount", discount)
                // validityType 0 is duration, 1 is fixed date, 2 is lifetime and 3 is multiple
                // validities. Any other value aborts the save with no message.
                when (validityType) {
                    0 -> {
                        if (binding.llCourseDetailsSection.etValidityDuration.text.toString().isNotEmpty()) {
                            // A duration of zero or less, or an empty field, returns silently
                            // without a message. Non-numeric text throws from toInt.
                            if(binding.llCourseDetailsSection.etValidityDuration.text.toString().toInt() > 0){
                                params.addProperty("dateValue", binding.llCourseDetailsSection.etValidityDuration.text.toString().toInt())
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
                        params.addProperty("fixedExpiryDate", DateUtils2.reformat(
                                binding.llCourseDetailsSection.tvExpiryDate.text.toString(), DateUtils2.inputFormat, "MM-dd-yyyy"))
                        params.addProperty("dateValue", 0)
                        // This key ends in a space, so it is a different JSON property from
                        // "dateType" written in the other branches.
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

                    3 -> {
                        // The gate checks getSelectedValidities but the payload is built from
                        // getMultipleValidities. If the selected list is empty, no validity fields
                        // are added at all and the request still proceeds.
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
                                // Every entry with isPromoted true overwrites the top-level price,
                                // discount and date fields, so when several are promoted the last
                                // one in list order wins.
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
                if (resellEnabled == 1) {
                    params.addProperty("isResellerUpdated", 1)
                }
                maxCountObj.addProperty("updateExistingVideo", if (binding.llVideoSettings.cbUpdateExistingVideo.isChecked) 1 else 0)
                // -1 is sent when the limit is not applied: the checkbox is unchecked, restriction
                // is off, or the field is empty.
                var maxCount = -1
                if (binding.llVideoSettings.cbMaxCount.isChecked) {
                    if (binding.llVideoSettings.switchVideoRestriction.isChecked) {
                        if (binding.llVideoSettings.etMaxCount.text.toString().isNotEmpty()) {
                            maxCount = binding.llVideoSettings.etMaxCount.text.toString().toInt()
                        }
                    }
                }
                maxCountObj.addProperty("maxCount", maxCount)
                // Same rule as maxCount: -1 unless both the checkbox and the restriction switch
                // are on. The value is taken from maxDuration, not from a text field.
                var maxDurationFinal = -1L
                if (binding.llVideoSettings.cbMaxDuration.isChecked) {
                    if (binding.llVideoSettings.switchVideoRestriction.isChecked) {
                        maxDurationFinal = maxDuration
                    }
                }
                maxCountObj.addProperty("maxDuration", maxDurationFinal)
                // Resell price fields default to 0 and are read only when sharing is on. Empty
                // text stays 0, and non-numeric text throws from toInt.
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
                // Each permission entry adds its status under its own key. A key matching
                // "minPrice" or "priceShare" replaces those values.
                resellPermissions.forEach {
                    newPermission.addProperty(it.key, it.status)
                }
                val categories = categoryAdapter?.getCategories()

                if (categories?.isNotEmpty() == true) {
                    // index is 1-based, so the message names the first category still at -1 (not
                    // chosen). The save stops at that row before anything is submitted.
                    var index = 0
                    for (item in categories) {
                        index++
                        if (item.itemId.toInt() == -1) {
                            return showMessage(getString(R.string.please_select_category_count, index))
                        }

                        // Categories without subcategories are validated but left out of
                        // categoryMap.
                        if (item.subCat != null) {
                            val gson = Gson()
                            val items = ArrayList<Int>()
                            item.subCat.forEach {
                                items.add(it.id.toInt())
                            }
                            // The category id becomes the JSON key, mapped to an array of its
                            // subcategory ids.
                            categoryMap.add(item.itemId, gson.toJsonTree(items, object : TypeToken<List<Int?>?>() {}.type).asJsonArray)
                        }
                    }
                    params.add("categoryMap", categoryMap)
                } else
                    return showMessage(getString(R.string.atleast_one_category_required))
                params.add("sharedPermissions", newPermission)
                params.add("videoRestrictions", maxCountObj)
                // A non-empty unique id routes through the image check and upload path instead of
                // submitting here. The installment check below is then skipped.
                if (courseUniqueId.isNotEmpty()) {
                    checkImageSizeAndUpload(courseUniqueId, params)
                } else {
                    // Installment removal is prompted only when installments are both enabled and
                    // active and at least one snapshot field from readFormFields differs from the
                    // current view state; otherwise the course is submitted directly.
                    if (ViewUtils.isTrue(overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled) && ViewUtils.isTrue(overViewModel?.overViewCourseModel?.installments?.isInstallmentActive) &&
                            (isFreeCourse != binding.llCourseDetailsSection.rbValidityDuration.isChecked ||
                                    hasPendingChanges != binding.llCourseDetailsSection.rbValidityFixedDate.isChecked ||
                                    initialFlagC != binding.llCourseDetailsSection.rbValidityLifetime.isChecked ||
                                    courseName != binding.llCourseDetailsSection.etValidityDuration.text.toString() ||
                                    courseDescription != binding.llCourseDetailsSection.tvValidity.text.toString() ||
                                    courseSlug != binding.llCourseDetailsSection.tvExpiryDate.text.toString() || hasChanges != binding.llDeliverySettings.switchPhysicalDelivery.isChecked)) {
                        showInstalmentRemovalDialog(params)
                    } else {
                        params.addProperty("imageUrl", imageUrl)
                        // Guards the lateinit presenter. If injection has not happened, the save
                        // is silently dropped.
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

}
