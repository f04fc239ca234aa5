package co.valmera.app.ui.common.videostore.editCourse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TaxGstModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import gs.JsonObject
import java.io.File
import lv.FilePickerBuilder
import mc.CourseEditView
import mc.MultipleValidityAdapter
import ov.SortingTypes
import pi.AttachmentUploadTask
import pi.CurrencyFormatter
import pi.DrawableUtils
import pi.FileUtils2
import s7.ActivityEditCourseBinding
import sb.UploadCallback
import j7.Analytics
import ob.ViewUtils
import l3.ContextCompat

class EditCourseActivity : BaseActivity(), CourseEditView {

    companion object {
        const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        const val PARAM_IS_RESELLER = "PARAM_IS_RESELLER"
        const val PARAM_IS_SHAREABLE = "PARAM_IS_SHAREABLE"

        fun createIntent(
            context: Context,
            courseId: Int,
            isReseller:Boolean,
            isShareable: Boolean
        ): Intent {
            return Intent(context, EditCourseActivity::class.java).apply {
                putExtra(PARAM_COURSE_ID, courseId)
                putExtra(PARAM_IS_RESELLER, isReseller)
                putExtra(PARAM_IS_SHAREABLE, isShareable)

            }
        }
    }

    private var courseId: Int? = null
    private var overViewModel: GetOverviewModel.OverViewModel? = null
    private var courseDescription: String? = null
    private var hasPendingChanges = false
    private lateinit var binding: ActivityEditCourseBinding

    private var categories2 = ArrayList<CategoryResponseModel.CategoryResponse>()


    private var handlingFactor: Float = 0f
    private var effectivePrice: Float = 0f
    private var categoryAdapter: CategoryPicker? = null
    private var multipleValidityAdapter: MultipleValidityAdapter? = null
    private var taxGstList = ArrayList<TaxGstModel>()
    private lateinit var selectedNameId: NameId
    private lateinit var selectedTax: TaxGstModel
    private var maximumPrice: Int? = null

    private var courseStatus: Int? = null
    private var validityType: Int = -1
    private var initialValidityType: Int = -1
    private var maxDuration: Long = -1L

    private fun uploadPicture(file: File, body: JsonObject) {
        val attachmentUploadTask = AttachmentUploadTask(file, presenter.uploadUrl)
        attachmentUploadTask.setUploadCallback(object : UploadCallback {
            override fun onProgress(currentProgress: Long) {
            }

            // The picked image's uploaded URL is added to the caller's body before the update
            // request, so the body must already hold the other fields to send.
            override fun onSuccess(attachment: Attachment) {
                hideProgress()
                body.addProperty("imageUrl", attachment.url)
                presenter.updateImageUrl(body, courseId, null)
            }

            // Errors are posted through handler so the UI is touched on its thread; if handler is
            // null the progress and toast are skipped.
            override fun onError(ex: Exception) {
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
        // When the course status is 1 all fields keep their current enabled state; otherwise a
        // flag of 0 locks the field, and any other value, or missing metadata, leaves it editable.
        if (courseStatus != 1) {
            binding.llCourseDetailsSection.etCourseName.isEnabled = data?.isNameEditable() != 0
            binding.llCourseDetailsSection.etCourseDescription.isEnabled =
                data?.isDescriptionEditable() != 0
            if (data?.isImageEditable() != 0) {
                binding.llCourseDetailsSection.uploadPicture.visibility = View.VISIBLE
            } else {
                binding.llCourseDetailsSection.uploadPicture.visibility = View.GONE
            }
            binding.llCourseDetailsSection.etPrice.isEnabled = data?.isPriceEditable() != 0
            binding.llCourseDetailsSection.etCoursePriceDiff.isEnabled = data?.isPriceEditable() != 0
        }
    }

    private fun checkImageSizeAndUpload(data: String,body: JsonObject){
        val currFile = File(data)
        // Progress is shown before the size check, so the invalid-size branch leaves it showing.
        showProgress2()
        if (FileUtils2.isSizeValid(currFile)) {
            uploadPicture(currFile,body)
        } else {
            showToast(getString(R.string.profile_pic_should_be_1_10mb))
        }
    }

    /**
     * Reports the message, then closes with RESULT_OK so the caller can refresh the course.
     */
    override fun Oa(s: String?) {
        showMessage(s)
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private fun openFilePicker(){
        FilePickerBuilder
            .getInstance()
            .setMaxCount(1)
            .setActivityTheme(R.style.FilePickerTheme)
            .enableCameraSupport(false)
            .sortDocumentsBy(SortingTypes.NAME)
            .pickPhoto(this)
    }

    private fun validateAndSubmit() {
        val courseName = binding.llCourseDetailsSection.etCourseName.text.toString()


        // Names must have at least 4 characters; a 3-character name is rejected.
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
        // effectivePrice is only set above 0 by updatePriceDisplay, so a stale positive value with
        // a cleared price field is caught by the emptiness check as well.
        if (effectivePrice <= 0 || binding.llCourseDetailsSection.etPrice.text.toString().isEmpty()) {
            effectivePrice = 0f
            binding.llCourseDetailsSection.tvFinalPriceResult.text = ""

            showMessage(getString(R.string.please_input_correct_price))
            return
        }

        // A validity type of -1 means none has been chosen, and the submit stops silently without
        // a message.
        when (validityType) {
            -1 -> return
            0 -> {
                if (binding.llCourseDetailsSection.etValidity.text.toString().isEmpty()) {
                    showMessage(getString(R.string.please_input_date_value))
                    return
                }
                // toInt throws on text that is not an integer or overflows Int, so the field must
                // accept digits only.
                if (binding.llCourseDetailsSection.etValidity.text.toString().toInt() <= 0) {
                    showMessage(getString(R.string.please_select_correct_date))
                    return
                }
            }
            1 -> {
                if (binding.llCourseDetailsSection.etSelectExpiryDate.text.toString().isEmpty()) {
                    showMessage(getString(R.string.please_select_expiry_date))
                    return
                }
            }
        }
        // Only reached when every check above passed; any failing check returns early after
        // showing its own message.
        validateInputs()
    }

    private fun validateRestrictions() {
        if (binding.llCourseRestrictionSection.switchRestriction.isChecked) {
            var restrictionsCount = 0
            if (binding.llCourseRestrictionSection.cbMaxViews.isChecked) {
                if (binding.llCourseRestrictionSection.etNoOfViews.text.isEmpty()) {
                    showMessage(getString(R.string.max_no_of_view_cant_empty))
                    return
                } else if (binding.llCourseRestrictionSection.etNoOfViews.text.toString().toInt() <= 0) {
                    showMessage(getString(R.string.max_no_of_view_cant_zero))
                    return
                }
                restrictionsCount++
            }
            if (binding.llCourseRestrictionSection.cbMaxDuration.isChecked) {
                // maxDuration stays -1 until a duration is picked, so -1 marks an unset value.
                if (maxDuration == -1L) {
                    showMessage(getString(R.string.max_duration_cant_empty))
                    return
                }
                restrictionsCount++
            }


            // With restrictions switched on, at least one of max views or max duration must be
            // checked and filled, or nothing is saved.
            if (restrictionsCount == 0) {
                showMessage(getString(R.string.please_input_atleast_one_restriction))
                return
            }
            saveCourse()
        } else {
            saveCourse()
        }
    }

    private fun updatePriceDisplay() {
        if (binding.llCourseDetailsSection.etPrice.text.toString().isEmpty()) {
            effectivePrice = 0f
            binding.llCourseDetailsSection.tvFinalPriceResult.text = ""
            binding.llCourseDetailsSection.tvInternetCharges.text = getString(R.string.label_internet_charges_info)
            return
        }

        val coursePrice = binding.llCourseDetailsSection.etPrice.text.toString().toFloat()

        if (coursePrice <= 0) {
            binding.llCourseDetailsSection.etPrice.setError(
                getString(R.string.course_price_cant_be_zero),
                DrawableUtils.getDrawable(R.drawable.ic_error_red, this)
            )
            binding.llCourseDetailsSection.tvInternetCharges.text = getString(R.string.label_internet_charges_info)
            return

        }
        // An empty discount field counts as 0, so the course price stands as the discounted price;
        // a non-numeric entry throws here.
        val coursePriceDiffValue: Float = if (binding.llCourseDetailsSection.etCoursePriceDiff.text.toString().isEmpty())
            0f else binding.llCourseDetailsSection.etCoursePriceDiff.text.toString().toFloat()
        val backEndCalc = binding.llCourseDetailsSection.cbCalcBackEnd.isChecked
        val coursePriceDiff = coursePrice - coursePriceDiffValue


        // A discount equal to or above the price leaves nothing to charge, so effectivePrice is
        // reset to 0 and validateAndSubmit will then reject the form.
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
        // With back-end calculation on, the displayed price is the discounted price alone;
        // otherwise handlingFactor is added as a percentage, e.g. price 1000, discount 200, factor
        // 2 gives 800 + 16 = 816.
        effectivePrice = if (backEndCalc) coursePriceDiff else run {

            coursePriceDiff + (coursePriceDiff * handlingFactor / 100)

        }

        binding.llCourseDetailsSection.tvFinalPriceResult.text = CurrencyFormatter.getInstance().format(
            effectivePrice.toString()
        )
        // Validity type 3 shows the handling factor as a percentage with two decimals; every other
        // type shows the computed charge amount in currency instead.
        if (validityType == 3) binding.llCourseDetailsSection.tvInternetCharges.text = String.format(
            "%s (%s %%)",
            getString(R.string.label_internet_charges_info),
            String.format("%.2f", handlingFactor)
        )
        else
            binding.llCourseDetailsSection.tvInternetCharges.text = String.format(
                getString(R.string.label_internet_charges_info) + " (%s)",
                CurrencyFormatter.getInstance().formatDecimal((coursePriceDiff * handlingFactor / 100).toString(), 2)
            )
        // The breakdown is drawn only when maximumPrice is exactly 1; null or any other value
        // skips it.
        if (maximumPrice==1){
            updatePriceBreakdown(coursePrice, coursePriceDiffValue)
        }
    }

    /**
     * Logs the edit event before validation, so it is sent even when the form is rejected.
     */
    private fun onSaveClicked() {
        val map = HashMap<String, Any?>()
        courseId?.let { id -> map["course_id"] = id }
        map["course_name"] = "${overViewModel?.overViewCourseModel?.details?.name}"
        map["has_coupon"] = ViewUtils.toBoolean(overViewModel?.overViewCourseModel?.metadata?.hasCoupon)
        map["screen_name"] = "course"
        Analytics.logEvent("course_edit_done", map, this)
        validateAndSubmit()
    }

    private fun trackEvent(eventName:String){
        val map = HashMap<String, Any?>()
        courseId?.let { id -> map["course_id"] = id }
        map["course_name"] = "${overViewModel?.overViewCourseModel?.details?.name}"
        map["has_coupon"] = ViewUtils.toBoolean(overViewModel?.overViewCourseModel?.metadata?.hasCoupon)
        map["screen_name"] = "course"
        Analytics.logEvent(eventName, map, this)
    }

    private fun checkImageAspectRatio(aspectRatio: Float) {
        // The ratio is compared as a two-decimal string, so anything that rounds to 1.33 (such as
        // 4:3) counts as a perfect fit.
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
     * Replaces rather than appends, so repeated loads don't duplicate categories; a null list
     * leaves it empty.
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
        binding.llCourseDetailsSection.ivStatusIcon.setColorFilter(
            ContextCompat.getColor(this, tintColorRes),
            PorterDuff.Mode.MULTIPLY
        )
    }


    /**
     * The presenter's validity options depend on the handling factor, so the adapter is refreshed
     * after each change.
     */
    private fun onTaxPercentChanged(taxPercentage: Float) {
        presenter.handlingFactor = taxPercentage
        multipleValidityAdapter?.updateValidities(presenter.validityOptions)

    }

    /**
     * Entries are appended to taxGstList, so a second call adds duplicates; spinner positions
     * match list indexes because both are built in the same order.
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
                // selectedTax is lateinit and only set here, so reading it before the spinner
                // reports a selection throws.
                selectedTax = taxGstList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * The installment group is only updated when installments are both enabled and active, and it
     * is shown only when the validity type differs from the one first loaded.
     */
    private fun updateInstallmentVisibility() {
        if (ViewUtils.toBoolean((overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled())) && ViewUtils.toBoolean(
                (overViewModel?.overViewCourseModel?.installments?.isInstallmentActive())
            ))
            binding.llCourseDetailsSection.groupInstallment.visibility =
                ViewUtils.toVisibility(validityType != initialValidityType)
    }


}
