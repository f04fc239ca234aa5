/*
 * Runs a coupon form where the user enters an offer name, an alphanumeric code, per-student and
 * total usage limits, a public or private type and a course scope, then serializes the result to
 * JSON for the course-details screen. onCreate reads a base model and, in edit mode, an existing
 * coupon from the intent, fills the form and locks the fields that cannot change. Text watchers
 * recompute validationState after each edit, and that state decides whether submit shows field
 * errors or moves on. In create mode a second watcher cleans the code and pushes it through an Rx
 * subject to the presenter, whose availability callbacks set codeUnavailable. The two unlimited
 * switches rewrite the limit fields and their editability, and one shared bottom sheet shows help
 * texts for two info icons.
 */
package co.valmera.app.ui.tutor.couponManagement.createCoupon

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import coupon.CreateCouponPresenter
import coupon.CreateCouponView
import databinding.ActivityCreateCouponBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Implements CreateCouponView so the presenter can report code availability back through
 * onCouponCodeAvailable and onCouponCodeNotAvailable.
 */
class CreateCoupon : BaseActivity(), CreateCouponView {

    /**
     * Filled by injectDependencies, which must run before setupCodeSearch sends codes to it.
     */
    @Inject
    lateinit var presenter: CreateCouponPresenter<CreateCouponView>

    private lateinit var binding: ActivityCreateCouponBinding
    /**
     * Built once in createBottomSheet and reused for both info icons; populateSheet only rewrites
     * its texts.
     */
    private var bottomSheetView: View? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Both keys are compared by value in getSheetTexts to pick which help texts to show.
     */
    private var couponTypeInfoKey = "COUPON_TYPE_INFO"
    private var minimumInfoKey = "COUPON_MINIMUM_INFO"

    /**
     * 0 until updateSubmitButton first runs, 1 when any field fails its check, 2 when all pass;
     * only 2 lets onSubmitClicked open the next screen.
     */
    private var validationState = 0
    /**
     * Set by the availability callbacks and read by updateSubmitButton, so a valid form with a
     * taken code keeps submit disabled.
     */
    private var codeUnavailable = false
    /**
     * Created only in setupCodeSearch, so in edit mode it stays null and the safe-call onNext does
     * nothing.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private val gson = Gson()
    /**
     * Holds the model last sent to the course-details screen.
     */
    private var collectedCouponModel: CouponCreateModel? = null
    /**
     * Parsed from the intent in onCreate and changed in place by buildCouponModel.
     */
    private var couponModel: CouponCreateModel? = null
    private var existingCoupon: CouponListModel? = null
    private var isEditCoupon: Boolean = false
    /**
     * Kept as fields so bindCouponModel can detach a switch listener while it sets the switch,
     * then reattach it.
     */
    private var userLimitListener: CompoundButton.OnCheckedChangeListener? = null
    private var totalLimitListener: CompoundButton.OnCheckedChangeListener? = null

    /**
     * PARAM_COUPON_BUNDLE and PARAM_EDIT_COUPON are both read in onCreate and written in
     * openCourseDetails, so each key carries the same meaning in both directions.
     */
    companion object {
        private const val PARAM_COUPON_BUNDLE = "PARAM_COUPON_BUNDLE"
        private const val PARAM_EDIT_COUPON = "PARAM_EDIT_COUPON"
        private const val PARAM_COUPON_TYPE = "PARAM_COUPON_TYPE"
        private const val PARAM_COUPON_CODE = "PARAM_COUPON_CODE"
    }

    //Total limit listener
    fun onTotalLimitToggled(button: CompoundButton, checked: Boolean) {
        // The per-student field is made editable first, whatever the new switch state is.
        binding.editStudentMaximum.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            isClickable = true
        }

        // If per-student unlimited was on, unchecking it fires onUserLimitToggled, which resets
        // that field to "1"; any change to the total switch therefore clears per-student
        // unlimited.
        binding.userUnlimited.isChecked = false

        //Clear focus
        binding.offerName.clearFocus()
        binding.couponCode.clearFocus()
        binding.editCodeMaximum.clearFocus()
        binding.editStudentMaximum.clearFocus()

        if (checked) {
            // The validators compare this text with the unlimited string case-insensitively, so it
            // never reaches toInt there.
            binding.editCodeMaximum.setText(getString(R.string.unlimited))
            Toast.makeText(this, getString(R.string.usage_set_to_unlimited), Toast.LENGTH_SHORT)
                .show()
            binding.totalUnlimitedInfo.visibility = View.VISIBLE
            binding.userUnlimited.isChecked = false
            binding.editCodeMaximum.apply {
                isFocusable = false
                isFocusableInTouchMode = false
                isClickable = false
            }
        } else {
            // Example: turning total unlimited off leaves total 1000 and per-student 1, which
            // passes the check in onSubmitClicked that total must not be below per-student.
            binding.editCodeMaximum.setText("1000")
            binding.editCodeMaximum.setSelection(binding.editCodeMaximum.text.toString().length)

            binding.totalUnlimitedInfo.visibility = View.GONE
            binding.studentMaximumError.visibility = View.GONE
            binding.editStudentMaximum.setText("1")
            binding.editStudentMaximum.setSelection(1)
            binding.editCodeMaximum.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
            }
        }
    }

    /**
     * Tapping the whole row flips the switch, which in turn runs onTotalLimitToggled through its
     * listener.
     */
    fun onTotalLimitRowClicked(view: View) {
        binding.totalUnlimited.isChecked = !binding.totalUnlimited.isChecked
    }

    //Peruser limit listener
    fun onUserLimitToggled(button: CompoundButton, checked: Boolean) {
        //Clear focus
        binding.offerName.clearFocus()
        binding.couponCode.clearFocus()
        binding.editCodeMaximum.clearFocus()
        binding.editStudentMaximum.clearFocus()

        // Unlike the total switch, this one leaves the other limit untouched.
        if (checked) {
            binding.editStudentMaximum.setText(getString(R.string.unlimited))
            binding.editStudentMaximum.apply {
                isFocusable = false
                isFocusableInTouchMode = false
                isClickable = false
            }
        } else {
            binding.editStudentMaximum.setText("1")
            binding.editStudentMaximum.setSelection(1)
            binding.editStudentMaximum.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
            }
        }
    }

    /**
     * Same as the total row: flipping the switch runs onUserLimitToggled.
     */
    fun onUserLimitRowClicked(view: View) {
        binding.userUnlimited.isChecked = !binding.userUnlimited.isChecked
    }

    fun onSubmitClicked(view: View) {
        // Re-setting the text fires the watchers again, so in create mode the uppercased code is
        // checked for availability and validationState is recomputed before the when below reads
        // it.
        binding.couponCode.setText(binding.couponCode.text.toString().uppercase())
        binding.couponCode.setSelection(binding.couponCode.text.toString().length)
        when {
            // States 0 and 1 both land here, so a new form that was never edited always shows its
            // field errors on submit.
            validationState != 2 -> {
                if ((binding.offerName.text.toString()).trim() == "") {
                    binding.offerNameError.visibility = View.VISIBLE
                    binding.offerNameError.text = getString(R.string.field_required)
                } else if ((binding.offerName.text.toString()).trim().length < 3) {
                    binding.offerNameError.visibility = View.VISIBLE
                    binding.offerNameError.text = getString(R.string.offer_name_atleast_3_char)
                } else {
                    binding.offerNameError.visibility = View.GONE
                }

                if ((binding.couponCode.text.toString()).trim() == "") {
                    binding.couponCodeError.visibility = View.VISIBLE
                    binding.couponCodeError.text = getString(R.string.field_required)
                } else if ((binding.couponCode.text.toString()).trim().length < 5) {
                    binding.couponCodeError.visibility = View.VISIBLE
                    binding.couponCodeError.text = getString(R.string.coupon_code_atleast_5_char)
                } else {
                    binding.couponCodeError.visibility = View.GONE
                }
                // The unlimited text is ruled out before toInt; for example "0" shows the
                // must-not-be-zero error and "5" hides the error.
                if ((binding.editStudentMaximum.text.toString()).trim() == "") {
                    binding.studentMaximumError.visibility = View.VISIBLE
                    binding.studentMaximumError.text = getString(R.string.field_required)
                } else if (!(binding.editStudentMaximum.text.toString()).trim()
                        .isBlank() && !(binding.editStudentMaximum.text.toString()).trim()
                        .equals(getString(R.string.unlimited), true)
                    && (binding.editStudentMaximum.text.toString()).trim().toInt() == 0
                ) {
                    binding.studentMaximumError.visibility = View.VISIBLE
                    binding.studentMaximumError.text = getString(R.string.usqage_should_not_0)
                } else {
                    binding.studentMaximumError.visibility = View.GONE
                }
                // Same checks for the total limit, with an empty branch for the unlimited text.
                if ((binding.editCodeMaximum.text.toString()).trim() == "") {
                    binding.codeMaximumError.visibility = View.VISIBLE
                    binding.codeMaximumError.text = getString(R.string.field_required)
                } else if ((binding.editCodeMaximum.text.toString()).trim()
                        .equals(getString(R.string.unlimited), true)
                ) {
                    // An unlimited total needs no further check
                } else if (!(binding.editCodeMaximum.text.toString()).trim()
                        .isBlank() && (binding.editCodeMaximum.text.toString()).trim().toInt() == 0
                ) {
                    binding.codeMaximumError.visibility = View.VISIBLE
                    binding.codeMaximumError.text = getString(R.string.number_of_times_code_can_be_used_cant_0)
                } else {
                    binding.codeMaximumError.visibility = View.GONE
                }
                // The toast shows every time this branch runs, even if every field error ends up
                // hidden.
                showToast(getString(R.string.enter_all_compulsory_fields))
            }

            else -> {

                // The cross-field check applies only when both limits are numbers, that is,
                // neither switch is on and neither field is blank.
                if (!binding.totalUnlimited.isChecked && !binding.userUnlimited.isChecked && !binding.editCodeMaximum.text.isBlank() && !binding.editStudentMaximum.text.isBlank()) {
                    // Example: total 5 with per-student 10 shows the message and stays on this
                    // screen; total 10 with per-student 5 goes on.
                    if (binding.editCodeMaximum.text.toString().toInt() < binding.editStudentMaximum.text.toString().toInt()) {
                        showMessage(getString(R.string.number_of_times_code_not_greater_than_usage))
                        return
                    }

                }

                // Reached only when validationState is 2 and the limits are consistent.
                openCourseDetails()
            }
        }
    }

    /**
     * The texts are filled in before show, so the dialog never opens with the other icon's texts.
     */
    fun onMinimumInfoClicked(view: View) {
        populateSheet(getSheetTexts(minimumInfoKey))
        bottomSheetDialog?.show()
    }

    fun onCouponTypeInfoClicked(view: View) {
        populateSheet(getSheetTexts(couponTypeInfoKey))
        bottomSheetDialog?.show()
    }

    fun onSheetDoneClicked(view: View) {
        bottomSheetDialog?.dismiss()
    }

    /**
     * Decides validity from the same rules as onSubmitClicked but only sets a state and the button
     * look; for example a name "Ab" gives state 1, while name "Spring", code "SAVE10" and limits
     * 10 and 1 give state 2.
     */
    private fun updateSubmitButton() {
        if ((binding.offerName.text.toString()).trim().length < 3
            || (binding.couponCode.text.toString()).trim().length < 5
            || (binding.editStudentMaximum.text.toString()).trim() == ""
            || (!(binding.editStudentMaximum.text.toString()).trim().isBlank()
                    && !(binding.editStudentMaximum.text.toString()).trim().equals(getString(R.string.unlimited), true)
                    && (binding.editStudentMaximum.text.toString()).trim().toInt() == 0)
            || (binding.editCodeMaximum.text.toString()).trim() == ""
            || (!(binding.editCodeMaximum.text.toString()).trim().isBlank()
                    && !(binding.editCodeMaximum.text.toString()).trim().equals(
                getString(R.string.unlimited),
                true
            )
                    && (binding.editCodeMaximum.text.toString()).trim().toInt() == 0)
        ) {
            // The button stays enabled while invalid, so tapping it runs the error display in
            // onSubmitClicked; only the grey background signals the state.
            validationState = 1
            binding.submitButton.isEnabled = true
            binding.submitButton.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
        } else {
            validationState = 2
            // A valid form with a code reported as taken gets the active background but stays
            // disabled.
            binding.submitButton.isEnabled = !codeUnavailable
            binding.submitButton.background =
                ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        }
    }

    //Read data
    fun buildCouponModel(): CouponCreateModel {
        // Writes the form into the model from the intent; -1 stands for unlimited, the same value
        // bindCouponModel reads back as unlimited.
        couponModel?.apply {
            this.setName(binding.offerName.text.toString())
            this.setCode(binding.couponCode.text.toString())
            // A public coupon always applies to all students and a private one never does.
            if (binding.publicCoupon.isChecked) {
                this.setCouponType("PUBLIC")
                this.setApplicableToAllStudents(true)
            } else {
                this.setCouponType("PRIVATE")
                this.setApplicableToAllStudents(false)
            }
            // All courses unless the specificCourses option is checked.
            this.setApplicableToAllCourses(!binding.specificCourses.isChecked)

            if (binding.totalUnlimited.isChecked) {
                this.setTotalLimit(-1)
            } else {
                this.setTotalLimit(binding.editCodeMaximum.text.toString().toInt())
            }
            if (binding.userUnlimited.isChecked) {
                this.setUserLimit(-1)
            } else {
                this.setUserLimit(binding.editStudentMaximum.text.toString().toInt())
            }
            this.setVisible(binding.visibilitySwitch.isChecked)

        }
        // Returns the same instance held in couponModel, not a copy.
        return couponModel as CouponCreateModel
    }

    /**
     * Turns off enabling, focus and clicks together so the view can neither be typed in nor
     * toggled.
     */
    fun makeReadOnly(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    /**
     * Fills the form from an existing coupon in edit mode and locks the type and code; a null
     * model leaves the form unchanged.
     */
    fun bindCouponModel(model: CouponListModel?) {
        model?.let { it ->
            //Set coupon type
            val couponType = it.couponType
            // Any other type value leaves both type buttons as they are.
            if (couponType == "PRIVATE") {
                binding.privateCoupon.isChecked = true
            } else if (couponType == "PUBLIC") {
                binding.publicCoupon.isChecked = true
            }
            // The coupon type cannot change once the coupon exists.
            makeReadOnly(binding.publicCoupon)
            makeReadOnly(binding.privateCoupon)

            binding.offerName.setText(it.name.toString())
            binding.offerName.setSelection(binding.offerName.text.toString().length)
            binding.couponCode.setText(it.code.toString())
            binding.couponCode.setSelection(binding.couponCode.text.toString().length)
            // The code already exists, so it is shown as available and locked, and no availability
            // check runs in edit mode.
            binding.codeAvailableIcon.visibility = View.VISIBLE
            makeReadOnly(binding.couponCode)

            //Set course applicability
            if (it.applicableToAllCourses ?: false) {
                binding.allCourses.isChecked = true
            } else {
                binding.specificCourses.isChecked = true
            }

            //Total limit
            if ((it.totalLimit ?: 0) == -1) {
                binding.totalUnlimited.setOnCheckedChangeListener(null)
                binding.totalUnlimited.isChecked = true
                binding.editCodeMaximum.setText(getString(R.string.unlimited))
                binding.editCodeMaximum.isFocusable = false
                binding.editCodeMaximum.isFocusableInTouchMode = false
                binding.editCodeMaximum.isClickable = false
                binding.totalUnlimitedInfo.visibility = View.VISIBLE
                binding.totalUnlimited.setOnCheckedChangeListener(totalLimitListener)
            } else {
                // A null limit is shown as "0", which then fails validation.
                binding.editCodeMaximum.setText((it.totalLimit ?: 0).toString())
                binding.editCodeMaximum.setSelection(binding.editCodeMaximum.text.toString().length)
                binding.totalUnlimitedInfo.visibility = View.GONE
            }

            //User limit
            if ((it.userLimit ?: 0) == -1) {
                binding.userUnlimited.setOnCheckedChangeListener(null)
                binding.userUnlimited.isChecked = true
                binding.editStudentMaximum.setText(getString(R.string.unlimited))
                binding.editStudentMaximum.isFocusable = false
                binding.editStudentMaximum.isFocusableInTouchMode = false
                binding.editStudentMaximum.isClickable = false
                binding.userUnlimited.setOnCheckedChangeListener(userLimitListener)
            } else {
                binding.editStudentMaximum.setText((it.userLimit ?: 0).toString())
                binding.editStudentMaximum.setSelection(binding.editStudentMaximum.text.toString().length)
            }

            // A null visibility flag turns the switch off.
            binding.visibilitySwitch.isChecked = it.visible ?: false
            // formWatcher is not attached yet when onCreate calls this, so validationState and the
            // button are set here explicitly.
            updateSubmitButton()

        }
    }

    /**
     * Maps an info key to three texts for the help sheet; any other key yields three empty texts.
     */
    private fun getSheetTexts(infoKey: String): Array<String> {

        val title: String
        val heading: String
        val subHeading: String

        when {
            infoKey == couponTypeInfoKey -> {
                title = getString(R.string.coupon_code)
                heading = getString(R.string.public_coupon_available_for_all_students)
                subHeading = getString(R.string.private_coupon_available_to_specific)
            }

            infoKey == minimumInfoKey -> {
                title = getString(R.string.coupon_selection_type)
                heading = getString(R.string.when_all_courses_selected_available_to_all)
                subHeading = getString(R.string.any_course_created_in_future)
            }

            else -> {
                title = ""
                heading = ""
                subHeading = ""
            }
        }

        // The order title, heading, subHeading matches the indices 0, 1, 2 read by populateSheet.
        return arrayOf(title, heading, subHeading)
    }

    /**
     * Called before leaving the screen so stale errors are gone when the user returns.
     */
    private fun hideErrors() {
        binding.offerNameError.visibility = View.GONE
        binding.couponCodeError.visibility = View.GONE
        binding.codeMaximumError.visibility = View.GONE
        binding.studentMaximumError.visibility = View.GONE
    }

    /**
     * Serializes the current form to JSON and starts the course-details screen with the model, the
     * edit flag and a type tag.
     */
    private fun openCourseDetails() {
        hideErrors()

        val intent = Intent(this, CouponCourseDetails::class.java)
        // The snapshot is built after the checks in onSubmitClicked, so the limits here are
        // numbers or their switches are on.
        collectedCouponModel = buildCouponModel()
        val couponModelJson = gson.toJson(collectedCouponModel)
        intent.putExtra(PARAM_COUPON_BUNDLE, couponModelJson)
        intent.putExtra(PARAM_EDIT_COUPON, isEditCoupon)

        // Each check pairs the coupon type with the course scope to pick a tag, for example public
        // with specific courses gives "PUBLIC_STUDENT_SPECIFIC_COURSES"; every pair that matches
        // adds its tag and starts the activity.
        if (binding.publicCoupon.isChecked) {
            if (binding.allCourses.isChecked) {
                intent.putExtra(PARAM_COUPON_TYPE, "PUBLIC_STUDENT_ALL_COURSES")
                startActivity(intent)
            }
        }
        if (binding.privateCoupon.isChecked) {
            if (binding.allCourses.isChecked) {
                intent.putExtra(PARAM_COUPON_TYPE, "PRIVATE_STUDENT_ALL_COURSES")
                startActivity(intent)
            }
        }
        if (binding.publicCoupon.isChecked) {
            if (binding.specificCourses.isChecked) {
                intent.putExtra(PARAM_COUPON_TYPE, "PUBLIC_STUDENT_SPECIFIC_COURSES")
                startActivity(intent)
            }
        }
        if (binding.privateCoupon.isChecked) {
            if (binding.specificCourses.isChecked) {
                intent.putExtra(PARAM_COUPON_TYPE, "PRIVATE_STUDENT_SPECIFIC_COURSES")
                startActivity(intent)
            }
        }
    }

    /**
     * Both icons share one dialog and differ only in the key passed to getSheetTexts.
     */
    private fun setupInfoClickListeners() {
        binding.couponTypeInfo.setOnClickListener { onCouponTypeInfoClicked(it) }
        binding.couponMinimumInfo.setOnClickListener { onMinimumInfoClicked(it) }
    }

    /**
     * Shared by all four text fields; onTextChanged updates inline errors and afterTextChanged
     * recomputes validity.
     */
    private val formWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // Finds which field changed by comparing the hash code of the changed text with each
            // field's current text; the coupon code matches no branch here, because its errors are
            // handled in setupCodeSearch.
            when (charSequence.hashCode()) {
                binding.offerName.text.hashCode() -> {
                    // Shows the length error while typing; a valid name hides it and restores the
                    // default text.
                    if (charSequence.length < 3) {
                        binding.offerNameError.visibility = View.VISIBLE
                        binding.offerNameError.text = getString(R.string.offer_name_atleast_3_char)
                    } else {
                        binding.offerNameError.visibility = View.GONE
                        binding.offerNameError.text = getString(R.string.field_required)
                    }
                }

                // Editing a limit clears its error until the next submit validates it again.
                binding.editCodeMaximum.text.hashCode() -> {
                    binding.codeMaximumError.visibility = View.GONE
                }

                binding.editStudentMaximum.text.hashCode() -> {
                    binding.studentMaximumError.visibility = View.GONE
                }
            }
        }

        // Every edit in any of the four fields reruns validation, which sets validationState and
        // the button.
        override fun afterTextChanged(editable: Editable) {
            updateSubmitButton()
        }
    }

    /**
     * Marks the code as taken and disables submit; codeUnavailable keeps it disabled through later
     * calls to updateSubmitButton.
     */
    override fun onCouponCodeNotAvailable(couponModel: CouponBaseModel) {
        binding.codeAvailableIcon.visibility = View.GONE
        binding.couponCodeError.text = getString(R.string.coupon_code_not_available)
        binding.couponCodeError.visibility = View.VISIBLE
        codeUnavailable = true
        binding.submitButton.isEnabled = false
    }

    /**
     * Clears the taken state and shows the available icon.
     */
    override fun onCouponCodeAvailable(message: String?) {
        binding.codeAvailableIcon.visibility = View.VISIBLE
        binding.couponCodeError.text = getString(R.string.field_required)
        binding.couponCodeError.visibility = View.GONE
        codeUnavailable = false
        binding.submitButton.isEnabled = true
    }

    /**
     * Finds the text views through the parent of the inflated view, so createBottomSheet must have
     * run first; with no view it does nothing.
     */
    private fun populateSheet(ss: Array<String>) {
        if (bottomSheetView != null) {
            val parentView = bottomSheetView?.parent as View
            val title: TextView = parentView.findViewById(R.id.tvTitle)!!
            val heading: TextView = parentView.findViewById(R.id.tvHeading)!!
            val subHeading: TextView = parentView.findViewById(R.id.tvSubHeading)!!

            title.text = ss[0]
            heading.text = ss[1]
            subHeading.text = ss[2]
        }
    }

    /**
     * The layout is inflated without a parent and then given to the dialog, which supplies the
     * parent that populateSheet later searches.
     */
    private fun createBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetView =
            layoutInflater.inflate(R.layout.bottom_sheet_coupon_type, null)

        bottomSheetDialog?.setContentView(bottomSheetView!!)
        val doneButton: Button? = bottomSheetView?.findViewById(R.id.tvDone)

        doneButton?.setOnClickListener {
            onSheetDoneClicked(it)
        }
    }

    /**
     * Injection must come before onAttach, since onAttach is called on the injected presenter.
     */
    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.create_coupon_code))
    }

    /**
     * Attached only in create mode, this watcher strips characters other than letters and digits
     * and passes codes of five or more characters to the presenter through searchSubject.
     */
    private fun setupCodeSearch() {

        binding.couponCode.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val input = s.toString().trim()

                // Regex pattern matching any character other than A-Z, a-z and 0-9
                val regex = Regex("[^A-Za-z0-9]")

                // Check if the input contains any invalid characters
                if (regex.containsMatchIn(input)) {

                    // Remove invalid characters
                    val sanitizedInput = regex.replace(input, "")

                    // Set the sanitized text back in the EditText
                    binding.couponCode.setText(sanitizedInput)
                    // setText re-enters onTextChanged with the cleaned text, so returning here
                    // skips the stale input; for example "SAVE-10" becomes "SAVE10", and the
                    // re-entered call sees six characters and sends them.
                    binding.couponCode.setSelection(binding.couponCode.text.length)
                    return

                }


                // More than 4 characters means at least 5, the same minimum that onSubmitClicked
                // checks.
                if (input.length > 4) {
                    searchSubject?.onNext(input)
                    binding.couponCodeError.text = getString(R.string.field_required)
                    binding.couponCodeError.visibility = View.GONE
                } else {
                    binding.couponCodeError.text = getString(R.string.coupon_code_atleast_5_char)
                    binding.couponCodeError.visibility = View.VISIBLE
                    binding.codeAvailableIcon.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // Empty implementation
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Empty implementation
            }
        })

        // Codes pass through a zero-window debounce and reach the subscriber on the main thread,
        // where the presenter check and the view updates run; errors are only printed.
        searchSubject = PublishSubject.create()
        searchDisposable = searchSubject
            ?.debounce(0, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ input ->
                if (!input.isBlank()) {
                    // The result comes back through onCouponCodeAvailable or
                    // onCouponCodeNotAvailable.
                    presenter.checkCouponCode(input)
                } else {
                    binding.codeAvailableIcon.visibility = View.GONE
                    binding.couponCodeError.text = getString(R.string.field_required)
                    binding.couponCodeError.visibility = View.GONE
                }
            }, { it.printStackTrace() })
    }


    /**
     * The order matters: the binding and injection come first, then the bottom sheet, then intent
     * parsing and edit-mode filling, and only then the watchers and switch listeners, so filling
     * the form fires none of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateCouponBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()

        setupToolbar()
        createBottomSheet()
        setupInfoClickListeners()

        couponModel =
            gson.fromJson(intent.getStringExtra(PARAM_COUPON_BUNDLE), CouponCreateModel::class.java)
        isEditCoupon = intent.getBooleanExtra(PARAM_EDIT_COUPON, false)
        // In edit mode the existing coupon comes as JSON under PARAM_COUPON_CODE and fills the
        // form.
        if (isEditCoupon) {
            supportActionBar?.setTitle(getString(R.string.edit_coupon_code))
            existingCoupon = gson.fromJson(
                intent.getStringExtra(PARAM_COUPON_CODE),
                CouponListModel::class.java
            )
            bindCouponModel(existingCoupon)
        }

        // The availability search is not set up for an existing coupon, whose code is locked.
        if (!isEditCoupon) {
            setupCodeSearch()
        }

        // Attached after bindCouponModel so filling the form does not trigger the watcher.
        binding.offerName.addTextChangedListener(formWatcher)
        binding.couponCode.addTextChangedListener(formWatcher)
        binding.editStudentMaximum.addTextChangedListener(formWatcher)
        binding.editCodeMaximum.addTextChangedListener(formWatcher)

        // Assign the listeners to the views
        totalLimitListener = CompoundButton.OnCheckedChangeListener { button, isChecked -> onTotalLimitToggled(button, isChecked) }
        binding.totalUnlimited.setOnCheckedChangeListener(totalLimitListener)
        binding.totalLimitRow.setOnClickListener { onTotalLimitRowClicked(it) }

        userLimitListener = CompoundButton.OnCheckedChangeListener { button, isChecked -> onUserLimitToggled(button, isChecked) }
        binding.userUnlimited.setOnCheckedChangeListener(userLimitListener)
        binding.userLimitRow.setOnClickListener { onUserLimitRowClicked(it) }

        binding.submitButton.setOnClickListener { onSubmitClicked(it) }
    }


    /**
     * Disposing stops the availability subscription from updating views after the activity is
     * gone.
     */
    override fun onDestroy() {
        if (searchDisposable != null && !searchDisposable!!.isDisposed) {
            searchDisposable!!.dispose()
        }
        super.onDestroy()
    }

    /**
     * The toolbar's home arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
