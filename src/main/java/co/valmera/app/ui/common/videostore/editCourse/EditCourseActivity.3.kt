package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.content.Intent
import android.text.InputFilter
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.PlanValidity
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity
import databinding.ActivityEditCourseBinding
import dialogs.ConfirmDialog
import dialogs.TimePickerFragment
import gs.m_2
import helpers.ViewUtils
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import mvp.CourseEditPresenter
import mvp.CourseEditView
import utils.CurrencyFormatter

class EditCourseActivity : BaseActivity(),
    CourseEditView {

    @Inject
    lateinit var presenter: CourseEditPresenter<CourseEditView>
    private lateinit var binding: ActivityEditCourseBinding
    private var categoryAdapter: CategoryPicker? = null
    private lateinit var selectedNameId: NameId

    private var effectivePrice: Float = 0f
    private var hasPendingChanges: Boolean = false
    private var courseId: Int? = null
    private var calendar: Calendar? = null
    private var overViewModel: GetOverviewModel.OverViewModel? = null
    private var maximumPrice: Int? = null
    private var discountValue: Float = 0f
    private var isAllowed = false
    private var courseStatus: Int? = null
    private var expiryDateTypes: ArrayList<NameId> = arrayListOf()
    private var nameIdList: ArrayList<NameId> = arrayListOf()
    private var lastSelectedMode: Int? = null
    private var resellPermissions: ArrayList<ResellPermissionModel> = arrayListOf()

    companion object IntentFactory {
        fun createIntent(
            context: Context,
            courseId: Int,
            isReseller: Boolean,
            isShareable: Boolean
        ) =
            Intent(context, EditCourseActivity::class.java).apply {
                putExtra("PARAM_COURSE_ID", courseId)
                putExtra("PARAM_IS_RESELLER", isReseller)
                putExtra("PARAM_IS_SHAREABLE", isShareable)
            }
    }

    fun setupSpinners() {
        // The ids 3, 2 and 1 are the values stored for year, month and day; the spinner positions
        // run 0, 1 and 2 in that order, which the when below depends on.
        expiryDateTypes.add(NameId(getString(R.string.year), 3))
        expiryDateTypes.add(NameId(getString(R.string.month), 2))
        expiryDateTypes.add(NameId(getString(R.string.day), 1))

        val languageAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, expiryDateTypes)
        binding.layoutCourseInfo.spinnerValidityType.adapter = languageAdapter
        binding.layoutCourseInfo.spinnerValidityType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedNameId = expiryDateTypes[position]
                binding.layoutCourseInfo.tvValidityType.text = selectedNameId.getItemName()
                // Limit the value length for the chosen unit and cap a longer value at its maximum
                when (position) {
                    // Year allows at most 2 digits; a longer value already in the field is
                    // replaced by 99 rather than cut.
                    0 -> {
                        binding.layoutCourseInfo.etValidity.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2))
                        if (ViewUtils.isGreaterThan(binding.layoutCourseInfo.etValidity.text.toString().trim().length, 2)) {
                            binding.layoutCourseInfo.etValidity.setText("99")
                        }
                    }
                    // Month allows 3 digits and caps a longer value at 999.
                    1 -> {
                        binding.layoutCourseInfo.etValidity.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
                        if (ViewUtils.isGreaterThan(binding.layoutCourseInfo.etValidity.text.toString().trim().length, 3)) {
                            binding.layoutCourseInfo.etValidity.setText("999")
                        }
                    }
                    // Day allows 5 digits; nothing already typed is capped, because the filter
                    // only limits new input.
                    2 -> binding.layoutCourseInfo.etValidity.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5))
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // selectedNameId is lateinit and read here before any spinner selection is delivered, so
        // it must already be set before setupSpinners runs or this throws.
        binding.layoutCourseInfo.tvValidityType.text = selectedNameId.getItemName()

        // Each entry's id is the number of days in its label, so the label and the stored value
        // stay the same.
        nameIdList.add(NameId("${getString(R.string.within)} 3 ${getString(R.string.days).lowercase()}", 3))
        nameIdList.add(NameId("${getString(R.string.within)} 5 ${getString(R.string.days).lowercase()}", 5))
        nameIdList.add(NameId("${getString(R.string.within)} 7 ${getString(R.string.days).lowercase()}", 7))
        nameIdList.add(NameId("${getString(R.string.within)} 10 ${getString(R.string.days).lowercase()}", 10))
        nameIdList.add(NameId("${getString(R.string.within)} 12 ${getString(R.string.days).lowercase()}", 12))
        nameIdList.add(NameId("${getString(R.string.within)} 15 ${getString(R.string.days).lowercase()}", 15))
        binding.layoutTentativeDays.spinnerTentativeDays.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, nameIdList)
        binding.layoutTentativeDays.spinnerTentativeDays.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The tentative-days choice goes through setSelectedCategory, the same path used
                // for categories.
                setSelectedCategory(nameIdList[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    fun updatePriceBreakdown(price: Float, discount: Float) {
        val resellerMinimumPrice = overViewModel?.overViewCourseModel?.priceDetails?.resalePricing?.resellerMinimumPrice?.toFloat() ?: 0f
        val minPrice = overViewModel?.overViewCourseModel?.priceDetails?.resalePricing?.minPrice?.toFloat() ?: 0f

        // Both shares are computed on the price after the discount, so a discount lowers the
        // owner's share as well as the reseller's.
        val discountedPrice = price - discount
        // discountValue is used as a fraction, not a percentage: 0.25 keeps a quarter of the
        // discounted price.
        var myShare = discountedPrice * discountValue
        var resellerEarning: Float

        // When the percentage share does not exceed minPrice, the owner's share is raised to
        // minPrice and the reseller gets the rest. Example: price 1000, discount 200, share 0.1
        // gives 80; with minPrice 150 the share becomes 150 and the reseller earning 650.
        if (myShare > minPrice) {
            resellerEarning = discountedPrice - myShare
        } else {
            myShare = minPrice
            resellerEarning = discountedPrice - minPrice
        }

        binding.layoutCourseInfo.tvMyShare.text = "${CurrencyFormatter.getInstance().formatPrice(myShare.toString())} "
        // With minPrice above the discounted price the earning is negative; it is shown as zero,
        // but the owner's share still shows minPrice.
        if (resellerEarning< 0) {
            binding.layoutCourseInfo.tvResellerEarning.text = "${CurrencyFormatter.getInstance().formatPrice(0.toString())} "
        } else {
            binding.layoutCourseInfo.tvResellerEarning.text = "${CurrencyFormatter.getInstance().formatPrice(resellerEarning.toString())} "
        }
        // isAllowed is rewritten on every call, and validateInputs checks it right after
        // updatePriceDisplay, so the selling price must be recomputed before any validation
        // passes.
        if (discountedPrice >= resellerMinimumPrice) {
            isAllowed = true
        }else{
            showMessage("${getString(R.string.reseller_selling_price_should_be_greater_than)} ${CurrencyFormatter.getInstance().formatPrice(resellerMinimumPrice.toString())}")
            isAllowed = false
        }
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.v(R.string.label_course_edit)
        supportActionBar?.n(true)
    }

    fun getOtherValidities(currentId: Int): ArrayList<PlanValidity> {
        val result = ArrayList<PlanValidity>()
        presenter.getMultipleValidities().forEach {
            val dateValue = it.dateValue
            val dateType = it.dateType
            // Entries missing a value or type are dropped, as is the entry with currentId, so the
            // result holds only the other complete validities.
            if (dateValue != null && dateType != null && it.id != currentId) {
                // Values are converted with toInt(), so any fractional part is truncated.
                result.add(PlanValidity(dateValue.toInt(), dateType.toInt()))
            }
        }
        return result
    }

    fun setupUi() {
        showImageOptions()
        binding.layoutCourseInfo.tvValidityType.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_gray, 0)
        // Details are fetched only once injection has set the presenter and a course id is known.
        if (::presenter.isInitialized) {
            courseId?.let { presenter.fetchCourseDetails(it, false) }
        }
        categoryAdapter = CategoryPicker(arrayListOf(), object : CategoryPicker.CategoryActionListener {
            override fun onCategoryAlreadySelected(name: String) {
                getInfoSheet()?.dismiss()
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
                // 1235 is the request code the result handler must match; the category fetch below
                // starts the same screen with the same code.
                startActivityForResult(
                    MultiItemSelectActivity.createIntent(
                        this@EditCourseActivity,
                        selectableList,
                        arrayListOf(),
                        1,
                        categoryId,
                        maxSubCategory,
                        getString(R.string.select_sub_categories)
                    ), 1235
                )
            }

            override fun onCategoryUpdated(categoryPosition: Int) {
                updateCategories(getSubCategoryList(), categoryPosition)
            }
        })
        binding.layoutCourseInfo.rvCategories.layoutManager = LinearLayoutManager(this@EditCourseActivity, LinearLayoutManager.VERTICAL, false)
        binding.layoutCourseInfo.rvCategories.adapter = categoryAdapter
        binding.layoutCourseInfo.rvCategories.isNestedScrollingEnabled = false
        // These run after the adapter is attached; setupSpinners must run after selectedNameId is
        // set.
        setStepLabels()
        setupListeners()
        setupSpinners()
        setupMultipleValidities()
        setupToolbar()
        setupValidityDropdown()
    }

    fun showInstalmentRemovalDialog(body: m_2) {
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

    fun showDatePicker() {
        val timePickerFragment = TimePickerFragment()
        // The picker opens only when calendar has been set; otherwise the call does nothing.
        if (calendar != null) {
            timePickerFragment.setInitialValues(0, 1, true)
            timePickerFragment.setOnTimeSetListener { year, month -> onDurationSet(year, month) }
            timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
        }
    }

    override fun onCategoriesFetched(categories: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        // The selection screen is not opened for a null or empty category list.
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

    fun validateInputs() {
        updatePriceDisplay()
        // When the price check fails nothing else is validated; focus moves to the price field
        // only when maximumPrice is 1.
        if (isAllowed ) {
            // Resell fields are checked only for a course with status 1 and resell ticked; every
            // other case goes straight to validateRestrictions.
            if (courseStatus == 1 && binding.layoutResell.cbAllowResell.isChecked) {
                if (binding.layoutResell.etMinPrice.text.toString().isNotEmpty()) {
                    // The field is known to be non-empty here, but parseInt still throws on text
                    // that is not a whole number or is out of Int range.
                    val minPrice = Integer.parseInt(binding.layoutResell.etMinPrice.text.toString())
                    if (binding.layoutResell.etSharePercent.text.toString().isNotEmpty()) {
                        val selling: Int =
                            Integer.parseInt(binding.layoutResell.etSharePercent.text.toString())
                        // Status of the "price" permission; 0 when no such permission exists
                        val priceStatus = resellPermissions.find {
                            it.label?.lowercase(Locale.getDefault()) == "price"
                        }?.status ?: 0
                        // The share percentage is checked before the minimum price, so an
                        // out-of-range share is reported even when the minimum price is also
                        // invalid.
                        if (selling !in 1..100) {
                            showMessage(getString(R.string.share_percent_should_be_bw_1_to_100))
                            return
                        }
                        if (minPrice > 0) {
                            // The minimum price is capped by the effective price only while the
                            // price permission status is 0; with any other status any positive
                            // minimum is accepted.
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
            if (maximumPrice == 1) {
                binding.layoutCourseInfo.etPrice.requestFocus()
            }
        }
    }
}
