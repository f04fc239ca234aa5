package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.CompoundButton
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TaxGstModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import mc.CourseEditView
import ob.ViewUtils
import rb.ConfirmDialog
import s7.ActivityEditCourseBinding

class EditCourseActivity : BaseActivity(), CourseEditView {

    companion object {
        /**
         * The extra keys must match the keys the activity reads back when it starts.
         */
        fun createIntent(context: Context, courseId: Int, isReseller: Boolean, isShareable: Boolean): Intent {
            return Intent(context, EditCourseActivity::class.java).apply {
                putExtra("PARAM_COURSE_ID", courseId)
                putExtra("PARAM_IS_RESELLER", isReseller)
                putExtra("PARAM_IS_SHAREABLE", isShareable)
            }
        }
    }

    private lateinit var binding: ActivityEditCourseBinding
    private var stringList: ArrayList<String>? = null
    private var overViewModel: GetOverviewModel.OverViewModel? = null
    private var handler: Handler? = null
    private var textValue: String? = null
    private var isFreeCourse = false
    private var hasPendingChanges = false
    private var initialFlagC = false
    private var hasChanges = false
    private var taxGstList = ArrayList<TaxGstModel>()
    private var validityType = 0
    private var initialValidityType = 0
    private var nameIdList: ArrayList<NameId>? = null
    private var selectedNameId: NameId? = null

    fun onOption1Checked(button: CompoundButton, isChecked: Boolean) {
        val isInstallmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled()
        val isInstallmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive()
        // The warning appears only when the course has enabled, active instalments and this switch
        // now differs from its loaded state.
        if (ViewUtils.isTrue(isInstallmentEnabled) && ViewUtils.isTrue(isInstallmentActive)
                && isFreeCourse != isChecked) {
            binding.layoutValidity.tvInstallmentWarning.visibility = View.VISIBLE
        } else if (isFreeCourse == isChecked && hasPendingChanges == binding.layoutValidity.switchOption2.isChecked
                && initialFlagC == binding.layoutValidity.switchOption3.isChecked) {
            binding.layoutValidity.tvInstallmentWarning.visibility = View.GONE
        }

        if (isChecked) {
            // Turning one validity switch on turns the other two off, so at most one of the three
            // stays on and validityType follows the last one turned on.
            validityType = 0
            binding.layoutValidity.switchOption2.isChecked = false
            binding.layoutValidity.switchOption3.isChecked = false
            binding.layoutValidity.layoutOption1Details.visibility = View.VISIBLE
        } else {
            binding.layoutValidity.layoutOption1Details.visibility = View.GONE
        }
    }

    fun onOption2Checked(button: CompoundButton, isChecked: Boolean) {
        val isInstallmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled()
        val isInstallmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive()
        if (ViewUtils.isTrue(isInstallmentEnabled) && ViewUtils.isTrue(isInstallmentActive)
                && hasPendingChanges != isChecked) {
            binding.layoutValidity.tvInstallmentWarning.visibility = View.VISIBLE
        } else if (isFreeCourse == binding.layoutValidity.switchOption1.isChecked
                && initialFlagC == binding.layoutValidity.switchOption3.isChecked && hasPendingChanges == isChecked) {
            binding.layoutValidity.tvInstallmentWarning.visibility = View.GONE
        }

        if (isChecked) {
            validityType = 1
            binding.layoutValidity.switchOption1.isChecked = false
            binding.layoutValidity.switchOption3.isChecked = false
            binding.layoutValidity.layoutOption2Details.visibility = View.VISIBLE
        } else {
            binding.layoutValidity.layoutOption2Details.visibility = View.GONE
        }
    }

    fun onOption3Checked(button: CompoundButton, isChecked: Boolean) {
        val isInstallmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled()
        val isInstallmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive()
        if (ViewUtils.isTrue(isInstallmentEnabled) && ViewUtils.isTrue(isInstallmentActive)
                && initialFlagC != isChecked) {
            binding.layoutValidity.tvInstallmentWarning.visibility = View.VISIBLE
        } else if (isFreeCourse == binding.layoutValidity.switchOption1.isChecked
                && hasPendingChanges == binding.layoutValidity.switchOption2.isChecked && initialFlagC == isChecked) {
            binding.layoutValidity.tvInstallmentWarning.visibility = View.GONE
        }

        // Unlike the other two options, this one has no details layout to show or hide.
        if (isChecked) {
            validityType = 2
            binding.layoutValidity.switchOption1.isChecked = false
            binding.layoutValidity.switchOption2.isChecked = false
        }
    }

    fun onCouponToggled(button: CompoundButton, isChecked: Boolean) {
        binding.layoutCoupon.layoutCouponDetails.visibility = ViewUtils.toVisibility(isChecked)
        // While coupons are on, the payment option switch is forced off and locked, so both cannot
        // be on together.
        binding.layoutPayment.switchPaymentOption.isEnabled = !isChecked
        if (!isChecked) {
            // Turning coupons off also clears the code and discount fields, so stale values are
            // not kept.
            binding.layoutCoupon.etCouponCode.setText("")
            binding.layoutCoupon.etCouponDiscount.setText("")
        } else {
            binding.layoutPayment.switchPaymentOption.isChecked = false
        }
    }

    fun onCouponCodeToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            binding.layoutCouponCode.layoutCouponCodeDetails.visibility = View.VISIBLE
        } else {
            binding.layoutCouponCode.layoutCouponCodeDetails.visibility = View.GONE
            // Hiding the coupon code details also clears both fields inside them.
            binding.layoutCouponCode.etCouponCode.setText("")
            binding.layoutCouponCode.etCouponText.setText("")
        }
    }

    fun onCouponTextToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            binding.layoutCouponCode.etCouponText.isEnabled = true
        } else {
            // The text field is locked and emptied while its switch is off.
            binding.layoutCouponCode.etCouponText.isEnabled = false
            binding.layoutCouponCode.etCouponText.setText("")
        }
    }

    fun onCouponCodeCleared(button: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            binding.layoutCouponCode.etCouponCode.setText("")
        }
    }

    fun onExpiryDateClicked(view: View) {
        showExpiryDatePicker()
    }

    // Changing the validity type of a course with active instalments asks for confirmation first
    fun onSaveButtonClicked(view: View) {
        // The check compares against initialValidityType, so switching away and back to the loaded
        // type saves without the confirmation.
        if (validityType != initialValidityType) {
            val isInstallmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled()
            val isInstallmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive()
            if (ViewUtils.isTrue(isInstallmentEnabled) && ViewUtils.isTrue(isInstallmentActive)) {
                // Saving stops here and resumes only through the dialog's listener, so
                // onSaveClicked is not called directly on this path.
                ConfirmDialog(this, 6, R.drawable.ic_close_cross_red_circle,
                        getString(R.string.instalments_will_be_removed),
                        getString(R.string.due_to_change_in_course_validity_instalments_will_be_removed),
                        getString(R.string.yes_continue), EditCourseActivityRemovalListener(this@EditCourseActivity),
                        false, "", false, true).show()
                return
            }
        }
        onSaveClicked()
    }

    fun onPaymentTypeChanged(button: CompoundButton, isOneTimeChecked: Boolean) {
        val isInstallmentEnabled = overViewModel?.overViewCourseModel?.installments?.isInstallmentEnabled()
        val isInstallmentActive = overViewModel?.overViewCourseModel?.installments?.isInstallmentActive()
        // Shown when the course has enabled, active instalments and the one-time choice differs
        // from hasChanges.
        binding.layoutPayment.tvInstallmentWarning.visibility = ViewUtils.toVisibility(ViewUtils.isTrue(isInstallmentEnabled) && ViewUtils.isTrue(isInstallmentActive) && hasChanges != isOneTimeChecked)
        // The one-time layouts and the other-details layout are always shown in opposite states,
        // so exactly one group is visible.
        binding.layoutPayment.layoutOneTimeOptions.visibility = ViewUtils.toVisibility(isOneTimeChecked)
        binding.layoutPayment.layoutOneTimeDetails.visibility = ViewUtils.toVisibility(isOneTimeChecked)
        binding.layoutPayment.layoutOtherDetails.visibility = ViewUtils.toVisibility(!isOneTimeChecked)
    }

    fun onFeatureToggled(button: CompoundButton, isChecked: Boolean) {
        binding.layoutPayment.etFeature.isEnabled = isChecked
    }


}
