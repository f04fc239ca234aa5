package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import mc.CourseEditView
import mc.MultipleValidityAdapter
import ob.isFeatureEnabled
import ob.show
import pi.AppConstants
import s7.ActivityEditCourseBinding
import s7.BottomSheetImageBinding

class EditCourseActivity : BaseActivity(), CourseEditView {

    var imageBottomSheet: BottomSheetDialog? = null
    var categoriesBottomSheet: BottomSheetDialog? = null

    // Layout
    lateinit var binding: ActivityEditCourseBinding

    lateinit var validityTypeList: ArrayList<String>

    var overViewModel: GetOverviewModel.OverViewModel? = null

    var courseId: Int? = null

    var isFreeCourse = false
    var multipleValidityAdapter: MultipleValidityAdapter? = null
    var validityType: Int = 0
    var maxDuration: Long = 0L

    val multipleValidityListener = MultipleValidityListener()

    fun setupMultipleValidities() {
        // The adapter is created, and plans are fetched, only when the multiple-validity flag is
        // enabled. Otherwise multipleValidityAdapter stays null, and callers must handle null.
        if(isFeatureEnabled(presenter.getDataManager().getMultipleValidityStatus())) {
            // If no organization details or symbol are available, an empty string is passed, so
            // prices show without a currency symbol.
            val symbol = presenter.getOrganizationDetails()?.currencySymbol.orEmpty()
            multipleValidityAdapter = MultipleValidityAdapter(ArrayList(), multipleValidityListener, symbol).apply {
                setEditMode(presenter.getEditMode())
            }
            // The adapter starts with an empty list, and the fetched plans are expected to fill it
            // later.
            presenter.fetchValidityPlans()
            binding.llCourseDetailsSection.rvMultipleValidities.adapter = multipleValidityAdapter
        }
    }

    fun fetchDetails() {
        presenter.fetchCourseDetails()
    }

    fun setupValidityDropdown() {
        binding.llCourseDetailsSection.tvValidityType.setOnClickListener {
            onUploadClick(it)
        }
        // The spinner positions follow the order of validityTypeList. validityTypeList is
        // lateinit, so it must be set before this runs, or the first access throws.
        ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,validityTypeList).also {
            binding.llCourseDetailsSection.spValidity.adapter = it
        }
        binding.llCourseDetailsSection.spValidity.onItemSelectedListener = object:AdapterView.OnItemSelectedListener{
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                binding.llCourseDetailsSection.tvValidityType.text = validityTypeList[position]
                // All option sections are hidden first, so each branch below only shows the
                // sections it needs. Without this, sections from the previous choice would stay
                // visible.
                hideValidityOptions()
                // The multiple-validity hint is shown for resellers on every selection. The
                // multiple-validity branch hides it again.
                if (isResellerEnabled()) binding.llMultipleValidityHint.visibility = View.VISIBLE
                // The selected label is matched against the AppConstants.ValidityType values, and
                // each match maps to a fixed code: single 0, expiry date 1, lifetime 2, multiple
                // 3. If a label in validityTypeList matches none of them, validityType keeps its
                // previous value, but the summary and change callbacks still run.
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
                    // For resellers, choosing multiple validity also turns the shareable switch
                    // off. This fires that switch's change listener.
                    if (isResellerEnabled()) { binding.llMultipleValidityHint.visibility = View.GONE
                            binding.layoutShareable.swShareable.isChecked = false}
                    binding.llCourseDetailsSection.tvValidityDescription.text = getString(R.string.label_multiple_validity_description)
                    binding.llCourseDetailsSection.rvMultipleValidities.show()
                    // A free course passes 0f as the charge, so the international toggle never
                    // reflects handling charges when the course is free.
                    updateInternationalToggle(if (binding.llCourseDetailsSection.swFreeCourse.isChecked) 0f else getInternetHandlingCharges())

                }
                // The summary and change callback run after validityType is set, so they see the
                // new type.
                refreshSummary()
                onValidityTypeChanged()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }

        }
    }

    fun setValidityType(type: Int) {
        this@EditCourseActivity.validityType = type
    }


    /**
     * When the coupon-code switch is on and the cleared switch is also on, the price text is
     * updated. In every other case the text is left alone and maxDuration is set to -1L instead.
     * The function's value is Unit in all branches.
     */
    fun setPriceValue(price: String) = if (binding.includedCoupon.swCouponCode.isChecked) {
        if (binding.includedCoupon.swCouponCodeCleared.isChecked) {
            binding.includedCoupon.tvPrice.text = price
        } else {
            maxDuration = -1L
        }
    } else {
        maxDuration = -1L
    }
    fun showImageOptions() {
        // A new dialog is built on each call, replacing the earlier reference.
        imageBottomSheet = BottomSheetDialog(this)
        val dialogImage = BottomSheetImageBinding.inflate(layoutInflater)
        val uploadImageTextView = dialogImage.tvUpload
        uploadImageTextView.text = getText(R.string.label_upload_image)
        uploadImageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upload_gray, 0, 0, 0)
        uploadImageTextView.visibility = View.VISIBLE

        uploadImageTextView.setOnClickListener { v -> onCameraPermissionClick(v) }

        val deleteImageTextView = dialogImage.tvDelete
        deleteImageTextView.text = getText(R.string.label_delete_image)
        deleteImageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0)
        deleteImageTextView.visibility = View.VISIBLE

        deleteImageTextView.setOnClickListener { v -> onRemoveImageClick(deleteImageTextView, v) }
        dialogImage.ivClose.setOnClickListener { v -> onDismissClick(v) }

        // The listener is attached before setContentView. This method only builds the sheet and
        // does not show it.
        imageBottomSheet?.setOnShowListener { di -> onImageSheetShow(dialogImage, di) }

        imageBottomSheet?.setContentView(dialogImage.root)
    }

    fun showCategoryPicker(categories: ArrayList<CategoryResponseModel.CategoryResponse>, position: Int) {
        // A new dialog replaces any previous one on each call, and it is shown right away.
        categoriesBottomSheet = BottomSheetDialog(this)

        val view = getLayoutInflater().inflate(R.layout.layout_categories_bottom_sheet_list, null)
        val rvCategories = view.findViewById<RecyclerView>(R.id.rv_categories)
        val ivClose = view.findViewById<ImageView>(R.id.close)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = SelectRecipientPresenter(this@EditCourseActivity, categories, false, object : SelectRecipientPresenter.OnItemClickListener {
            override fun onCategoryClick(id: String?) {
                this@EditCourseActivity.getInfoSheet()?.dismiss()
                // Every subcategory with a matching id is passed to selectCategory for the given
                // position. If ids are duplicated, the call repeats.
                for (category in this@EditCourseActivity.getSubCategoryList()) {
                    // An empty or null id never matches. A non-numeric id would throw from
                    // toInt().
                    if (!id.isNullOrEmpty() && category.id == id.toInt()) {
                        this@EditCourseActivity.getAdapter()?.selectCategory(position, category)
                    }
                }
            }
        })

        rvCategories.layoutManager = layoutManager
        rvCategories.adapter = adapter

        ivClose.setOnClickListener { v -> onInfoDismiss(v) }

        categoriesBottomSheet?.setContentView(view)
        categoriesBottomSheet?.show()
    }

    fun initPresenter() {
        // The presenter is injected here, so this must run before any other method that uses
        // presenter. activityComponent may be null, and in that case nothing is injected.
        activityComponent?.inject(this)
        presenter.onAttach(this)
    }

    fun setStepLabels() {
        // Step numbers are fixed text. Reordering the step blocks means updating these labels by
        // hand.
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

    fun setupListeners() {
        binding.llCourseDetailsSection.tvInternational.setOnClickListener { onLanguageClicked(it) }
        binding.llCourseDetailsSection.ivCourseImage.setOnClickListener { onCourseImageClicked(it) }

        binding.includedCoupon.tvPrice.setOnClickListener { onSubmitClicked(it) }

        binding.stepTwo.tvStepAction.setOnClickListener { onResellPermissionsClick(it) }

        binding.llCourseDetailsSection.btnAddPlan.setOnClickListener { onAddPlanClick(it) }

        // Detail Section
        binding.llCourseDetailsSection.swFreeCourse.setOnCheckedChangeListener { buttonView, isCheck ->
            onPricingToggle(
                buttonView,
                isCheck
            )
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
        binding.layoutShareable.swShareable.setOnCheckedChangeListener { buttonView, isCheck ->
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

        binding.llCourseDetailsSection.etCourseTitle.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every edit to the title or description rebuilds the summary.
            override fun afterTextChanged(s: Editable?) {
                refreshSummary()
            }
        })

        binding.llCourseDetailsSection.etCourseDescription.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                refreshSummary()
            }
        })

        binding.llCourseDetailsSection.btnCourseInfo.setOnClickListener { onCourseInfoClicked(it) }
        binding.stepFour.tvStepAction.setOnClickListener { onIgnoreClicked(it) }
        binding.btnSave.setOnClickListener { onSaveClicked(it) }
        binding.featureSection.swPaymentType.setOnCheckedChangeListener { buttonView, isCheck ->
            onPaymentTypeChanged(
                buttonView,
                isCheck
            )
        }
        binding.featureSection.swFeature.setOnCheckedChangeListener { buttonView, isCheck ->
            onFeatureToggled(
                buttonView,
                isCheck
            )
        }
    }

    companion object IntentFactory {
        /**
         * The extras are read back using the same keys that are written here. Keep the keys
         * private to this factory so callers go through createIntent.
         */
        fun createIntent(
            context: Context,
            courseId: Int,
            isForResellerCourse: Boolean,
            isShareable: Boolean
        ): Intent {
            val intent = Intent(context, EditCourseActivity::class.java)
            intent.putExtra(PARAM_COURSE_ID, courseId)
            intent.putExtra(PARAM_IS_RESELLER, isForResellerCourse)
            intent.putExtra(PARAM_IS_SHAREABLE, isShareable)
            return intent
        }

        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"

        private const val PARAM_IS_RESELLER = "PARAM_IS_RESELLER"

        private const val PARAM_IS_SHAREABLE = "PARAM_IS_SHAREABLE"
    }

}
