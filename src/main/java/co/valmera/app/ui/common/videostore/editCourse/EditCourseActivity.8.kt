package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View
import androidx.core.content.ContextCompat
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TaxGstModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import mc.CourseEditView
import ob.asBoolean
import ob.hide
import ob.isEqualTo
import ob.show
import ob.toVisibility
import pi.DateUtils2
import pi.ExceptionLogger
import pi.TimeUtils
import s7.ActivityEditCourseBinding

class EditCourseActivity : BaseActivity(), CourseEditView {

    private lateinit var binding: ActivityEditCourseBinding
    private var courseSharingVisible = false
    private var categoryAdapter: CategoryPicker? = null

    private var discountValue = 0f

    var overViewModel: GetOverviewModel.OverViewModel? = null

    private var handler: Handler? = null

    var hasPendingChanges = false
    private var initialFlagC = false
    private var taxGstList = ArrayList<TaxGstModel>()
    var selectedCategoryId: Int? = null
    var selectedSubCategoryId: Int? = null
    var validityType = 0

    var initialValidityType = 0

    lateinit var expiryDateTypes: ArrayList<NameId>

    lateinit var categories: ArrayList<CategoryResponseModel.CategoryResponse>

    lateinit var resellPermissions: ArrayList<ResellPermissionModel>
    private var imageUrl = ""
    private var maxDuration = 0L
    private var selectedNameId: NameId? = null
    private var courseStatus: Int ? = null
    private var maximumPrice: Int ? = null

    private var handlingFactor: Float = 0.0f
    private var feeHandledByTutor: Int ? = null
    private var lastSelectedMode: Int? = null
    private lateinit var multipleValidityListener: MultipleValidityListener


    override fun showOverview(overViewModel: GetOverviewModel.OverViewModel?) {
        this.overViewModel = overViewModel
        courseStatus = overViewModel?.overViewCourseModel?.metadata?.isOwn()
        selectedCategoryId = overViewModel?.overViewCourseModel?.metadata?.taxGSTValue
        selectedSubCategoryId = overViewModel?.overViewCourseModel?.metadata?.taxGSTEnabled

        // Defaults to the first tax entry when no id is set or none of the list values match
        // selectedCategoryId.
        var categorySelectedIndex: Int  = 0
        // Only the last matching entry is kept, because the loop does not stop after a match.
        taxGstList.forEachIndexed { index, s ->
            val value = s.value
            if (selectedCategoryId != null && value == selectedCategoryId) {
                categorySelectedIndex = index
            }

        }

        binding.e.x.setSelection(categorySelectedIndex)
        maximumPrice = overViewModel?.overViewCourseModel?.metadata?.isReselling()

        // priceShare is a percentage; multiplying by 0.01 stores it as a fraction, so a share of
        // 25 gives discountValue 0.25. A missing share gives 0.
        val sharePercentage: Float = (overViewModel?.overViewCourseModel?.priceDetails?.resalePricing?.
        priceShare?.toFloat())?:0f
        discountValue = (sharePercentage * 0.01f)

        applyEditability(overViewModel?.overViewCourseModel?.metadata)

        if (maximumPrice != 1) {
            binding.i.k.visibility = View.VISIBLE
        } else {
            binding.i.k.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.details?.let {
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
                            binding.e.h.setImageBitmap(resource)
                            // Width over height, so a 1280 by 720 thumbnail yields about 1.78.
                            val imageRatio = resource.width.toFloat() / resource.height.toFloat()
                            onThumbnailRatioLoaded(imageRatio)
                        }
                    })
                binding.e.c.setText(it.name)
                binding.e.b.setText(it.description)
            }
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.metadata?.let { metaData ->
                binding.e.e.setText(metaData.price.toString())
                binding.e.d.setText(metaData.discount.toString())

                binding.g.g.isChecked = metaData.isPhysicalDeliveryEnabled().asBoolean()
                binding.g.b.isChecked = metaData.tentativeDeliveryDays.isEqualTo(1)
                binding.g.f.isEnabled = metaData.tentativeDeliveryDays.isEqualTo(1)
                // Only these day counts map to a spinner position; any other value leaves the
                // current selection unchanged.
                when (metaData.tentativeDeliveryDays) {
                    3 -> binding.g.f.setSelection(0)
                    5 -> binding.g.f.setSelection(1)
                    7 -> binding.g.f.setSelection(2)
                    10 -> binding.g.f.setSelection(3)
                    12 -> binding.g.f.setSelection(4)
                    15 -> binding.g.f.setSelection(5)
                }
            }
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.priceDetails?.let { priceDetails ->
                priceDetails.handlingFactor?.let {
                   handlingFactor  = it.toFloat()
                }
                if (priceDetails.ifFeeHandledByTutor == 1) binding.e.A.isChecked = true
            }
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.duration?.let { duration ->
                if (duration.isLifetime() == 1) {
                    binding.e.t.isChecked = true
                    binding.e.g.visibility = View.GONE
                } else if (duration.isExpiryFixed() == 1) {
                    binding.e.s.isChecked = true
                    binding.e.G.text = DateUtils2.convertDate(duration.fixedExpiryDate, "MM-dd-yyyy", DateUtils2.DEFAULT_DATE_FORMAT)
                    binding.e.g.visibility = View.GONE
                } else {
                    binding.e.u.isChecked = true
                    binding.e.g.visibility = View.GONE
                    val expiryDateValue = duration.expiryDateValue
                    binding.e.f.setText(expiryDateValue.toString())

                    expiryDateTypes.forEachIndexed { index, s ->
                        if (s.id == duration.expiryDateType) {
                            selectedNameId = s
                            binding.e.M.text = s.name

                            binding.e.y.setSelection(index)
                            // Returns from the duration let block once the matching expiry type is
                            // found, so later entries are not scanned and the first match wins.
                            return@let
                        }

                    }
                }
            }
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.taxDetails?.let { taxDetails ->
                if (taxDetails.ifInclude == 1) {
                    binding.e.m.visibility = View.VISIBLE
                    binding.e.J.visibility = View.VISIBLE
                    binding.e.x.visibility = View.VISIBLE
                    binding.e.B.isChecked = true
                }
            }
        }

        overViewModel?.overViewCourseModel?.let { overViewCourseModel ->
            overViewCourseModel.videoRestrictionModel?.let { videoRestrictionModel ->
                if (videoRestrictionModel.isWebVideoAllowed() == 1) binding.i.g.isChecked =
                    true
                if (videoRestrictionModel.isVideoRestricted() == 1) {
                    binding.i.h.isChecked = true
                    val videoMaxCount = videoRestrictionModel.videoMaxCount
                    // A value of -1 means no count limit, so the count checkbox and field stay
                    // untouched.
                    if (videoMaxCount != -1) {
                        binding.i.c.isChecked = true
                        binding.i.e.setText(videoMaxCount.toString())
                    }
                    val videoMaxDuration = videoRestrictionModel.videoMaxDuration
                    // A value of -1L means no duration limit; otherwise the duration is kept in
                    // maxDuration for later use.
                    if (videoMaxDuration != -1L) {
                        binding.i.b.isChecked = true
                        maxDuration = videoMaxDuration
                        binding.i.j.text = TimeUtils.formatDuration(this, videoMaxDuration)
                    }
                }
            }
        }

        // Branches on the isOwn value: 1 fills sharing fields, any other value takes the reselling
        // path and disables the video and document controls.
        if (courseStatus == 1) {
            overViewModel?.overViewCourseModel?.metadata?.isShareable()?.let {
                if (it == 1) {
                    binding.k.b.isChecked = true
                    overViewModel?.overViewCourseModel?.priceDetails?.resalePricing?.let { resalePricing ->
                        resalePricing.minPrice?.let { value ->
                            binding.k.c.setText(value)
                        }
                        resalePricing.priceShare?.let { value ->
                            binding.k.d.setText(value)
                        }
                    }
                }
            }

            // Physical delivery cannot be toggled while the course is shareable; a null shareable
            // flag leaves it enabled.
            binding.g.g.isEnabled = !(overViewModel?.overViewCourseModel?.metadata?.isShareable().asBoolean())

            binding.e.o.visibility = View.GONE

        } else {
            if (maximumPrice == 1) {

                binding.e.p.visibility = View.GONE

                overViewModel?.overViewCourseModel?.priceDetails?.let { priceDetails ->
                    val isPriceEditable =
                        overViewModel?.overViewCourseModel?.metadata?.isPriceEditable() == 1
                    // When the price is not editable, the breakdown uses the reseller minimum
                    // price instead of the course price; if that is null, no breakdown is
                    // computed.
                    if (isPriceEditable) {
                        val price = priceDetails.coursePrice?.toFloat() ?: 0f
                        updatePriceBreakdown(price, priceDetails.discount?.toFloat() ?: 0f)
                    } else {
                        priceDetails.resalePricing?.resellerMinimumPrice?.let { price ->
                            val courseMinPrice = price.toFloat()
                            // A failure while computing the breakdown is logged so the rest of the
                            // screen still loads.
                            try {
                                updatePriceBreakdown(courseMinPrice, priceDetails.discount?.toFloat() ?: 0f)
                            } catch (e: Exception) {
                                ExceptionLogger.log(e)
                            }
                        }
                    }
                }

                binding.e.o.visibility = View.VISIBLE
            }
            binding.j.visibility = View.GONE
            binding.i.g.isEnabled = false
            binding.i.h.isEnabled = false
            binding.f.c.isEnabled = false
            binding.i.c.isEnabled = false
            binding.i.e.isEnabled = false
            binding.i.b.isEnabled = false
            binding.i.d.visibility = View.GONE

            binding.o.e.setText("2")
            binding.n.e.setText("3")
        }

        // A null category list leaves the existing categories in place; a non-null list replaces
        // them.
        val categoryList = overViewModel?.overViewCourseModel?.categories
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

        // Cleared first so repeated calls do not duplicate permissions.
        resellPermissions.clear()
        overViewModel?.overViewCourseModel?.createdBy?.sharedPermissions?.let {
            resellPermissions.addAll(it)
        }

        val isEditable = overViewModel?.overViewCourseModel?.metadata?.canEditPermissions == 1
        // The permissions section shows only when editing is allowed and at least one permission
        // exists.
        if (isEditable && resellPermissions.size > 0) {
            binding.p.c.visibility = View.VISIBLE
        } else {
            binding.p.c.visibility = View.GONE
        }

        binding.f.c.isChecked =
            overViewModel?.overViewCourseModel?.metadata?.isDocDownloadable().asBoolean()
        // Runs after every field above is filled, so the values it reads reflect the loaded
        // course.
        readFormFields()

        overViewModel?.overViewCourseModel?.metadata?.let { metaData ->

            binding.e.p.visibility = (metaData.enableTax == null || metaData.enableTax != 0).toVisibility()
            binding.e.A.visibility = (metaData.enableHandlingFee == null || metaData.enableHandlingFee != 0).toVisibility()
            binding.e.P.visibility = (metaData.enableHandlingFee == null || metaData.enableHandlingFee != 0).toVisibility()
            binding.j.visibility = (metaData.contentMarketAccessStatus == null || metaData.contentMarketAccessStatus != 0).toVisibility()

            // Read after the visibility is set just above, so it matches what the user sees.
            courseSharingVisible = binding.j.visibility == View.VISIBLE

            lastSelectedMode = metaData.enableTax
            feeHandledByTutor = metaData.enableHandlingFee
        }

        if ((presenter.getOrganizationDetails())?.isInternational.asBoolean()) binding.q.hide() else binding.q.show()

        // Values outside 0 to 2 leave the spinner and initialValidityType unchanged.
        when (validityType) {
            0 -> {
                initialValidityType = 0
                binding.e.z.setSelection(0)
            }

            1 -> {
                initialValidityType = 1
                binding.e.z.setSelection(1)
            }

            2 -> {
                initialValidityType = 2
                binding.e.z.setSelection(2)
            }
        }

        // Multiple validity needs both the feature flag and the course selection; it then
        // overrides the selection made just above with index 3.
        if (presenter.getDataManager().getMultipleValidityEnabled().asBoolean() && overViewModel?.overViewCourseModel?.multipleValiditySelected.asBoolean()) {

            initialValidityType = 3

            binding.e.z.setSelection(3)

            overViewModel?.overViewCourseModel?.multipleValidity?.let {
                presenter.setMultipleValidity(it)

                // The handling factor applies only when the fee is not handled by the tutor;
                // otherwise 0 is passed.
                val selectedFactor = if(!binding.e.A.isChecked) handlingFactor else 0f
                onTaxPercentChanged(selectedFactor)
            }
        }
        // Runs last so the display reflects every price, tax and validity value set above.
        updatePriceDisplay()
    }

    companion object {
        /**
         * The extras are stored under these string keys, so readers must use the same names.
         */
        fun newIntent(context: Context, courseId: Int,
                      isReseller: Boolean, isShareable: Boolean): Intent {
            val intent = Intent(context, EditCourseActivity::class.java)
            intent.putExtra("PARAM_COURSE_ID", courseId)
            intent.putExtra("PARAM_IS_RESELLER", isReseller)
            intent.putExtra("PARAM_IS_SHAREABLE", isShareable)
            return intent
        }
    }



    fun ignoreClick(view: View?) {
        // NO OP
    }
}
