/*
 * Adds a new parent to a student, or edits an existing parent's name, mobile and email. onCreate
 * reads student, parent and user extras from the launching Intent and asks the injected presenter
 * for organization details. Those details decide add versus edit mode, which fields are required,
 * and which country prefix to strip from a stored number. Saving validates the fields in order and
 * hands them to the presenter's updateParent or addParent; the presenter's onParentSaved callback
 * returns RESULT_OK and closes the screen. A contact picked in a child activity fills the name and
 * mobile fields through onActivityResult.
 */
package co.valmera.app.ui.common.userprofile.editparent

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import analytics.Analytics
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.studentDetails.addparent.AddParentFromContactsActivity
import constants.AppConstants
import databinding.ActivityAddEditParentBinding
import javax.inject.Inject
import parent.ParentPresenter
import parent.ParentView
import utils.ViewUtils

class AddEditParentActivity : BaseActivity(), ParentView {

    /**
     * Falls back to an empty string when there are no organization details or no country ISO. The
     * presenter must already be injected, which setupPresenter does early in onCreate.
     */
    override fun getCountryIso(): String {
        return presenter.getOrganizationDetails()?.countryISO ?: ""
    }

    private lateinit var binding: ActivityAddEditParentBinding

    companion object {
        private const val REQUEST_ADD_PARENT_FROM_CONTACTS = 101
    }

    @Inject
    lateinit var presenter: ParentPresenter<ParentView>
    /**
     * Built in onCreate from the organization's mobile pattern and stays null when there is none;
     * it is passed unchanged to the mobile check on save.
     */
    private var mobileRegex: Regex? = null
    /**
     * This flag and emailRequired are set in onCreate from saveUserInfoType; they control the hint
     * labels and whether an empty field blocks saving.
     */
    private var mobileRequired = false
    private var emailRequired = false
    /**
     * True when the Intent carried a non-empty number or email; it makes save call updateParent
     * instead of addParent.
     */
    private var isEditMode = false

    private var studentId: Int? = -1
    private var parentId: Int? = -1

    private var userName: String? = ""
    private var userNumber: String? = ""
    private var userEmail: String? = ""
    /**
     * When this is Yes, the prefilled email and mobile fields are disabled and greyed out so they
     * cannot be changed.
     */
    private var signedUpStatus = AppConstants.YesNo.NO.value
    /**
     * Means mobile only until onCreate overwrites it with the organization's setting.
     */
    private var saveUserInfoType = AppConstants.UserInfoType.MOBILE.value
    private var countryIso = ""

    fun onAddFromContactsClicked(view: View) {
        startActivityForResult(AddParentFromContactsActivity.createIntent(this, true), REQUEST_ADD_PARENT_FROM_CONTACTS)
    }

    fun onSaveClicked(view: View) {
        hideKeyboard()
        // Checks stop at the first failure: empty name, then missing required mobile, then missing
        // required email, then a name shorter than 3. For example, name "Al" with a mobile entered
        // fails only the length check.
        when {
            binding.etParentName.text.isNullOrEmpty() -> {
                showMessage(getString(R.string.name_cant_be_empty))
            }

            TextUtils.isEmpty(binding.etParentMobile.text) && mobileRequired -> {
                showMessage(getString(R.string.mobile_no_cant_be_empty))
            }

            TextUtils.isEmpty(binding.etParentEmail.text) && emailRequired -> {
                showMessage(getString(R.string.email_id_cant_be_empty))
            }

            // The !! holds because the first branch already rejected a null or empty name.
            binding.etParentName.text!!.length < 3 -> {
                showMessage(getString(R.string.name_should_be_at_least_3_char))
            }

            else -> {
                // Format checks follow the organization setting. With BOTH, an invalid mobile
                // returns before the email is examined.
                if (saveUserInfoType == AppConstants.UserInfoType.MOBILE.value || saveUserInfoType == AppConstants.UserInfoType.BOTH.value ) {
                    if(!ViewUtils.isValidMobile(binding.etParentMobile.text.toString(), mobileRegex)) {
                        showMessage(getString(R.string.invalid_mobile_info))
                        return
                    }
                }
                if (saveUserInfoType == AppConstants.UserInfoType.EMAIL.value || saveUserInfoType == AppConstants.UserInfoType.BOTH.value ) {
                    if(!ViewUtils.isValidEmail(binding.etParentEmail.text.toString())) {
                        showMessage(getString(R.string.invalid_error_info))
                        return
                    }
                }
                if (isEditMode) {
                    Analytics.logEvent("Profile_Parent Edit Save", HashMap(), this@AddEditParentActivity)
                    // A missing parentId is sent as -1, the same value used when the extra was
                    // absent.
                    presenter.updateParent(binding.etParentName.text.toString(), binding.etParentMobile.text.toString(), binding.etParentEmail.text.toString(), parentId ?: -1, AppConstants.PersonType.PARENT.value)
                } else {
                    Analytics.logEvent("Profile_Parent Add Save", HashMap(), this@AddEditParentActivity)
                    presenter.addParent(binding.etParentName.text.toString(), binding.etParentMobile.text.toString(), binding.etParentEmail.text.toString(), studentId ?: -1)
                }
            }
        }
    }

    fun onBackClicked(view: View) {
        onBackPressed()
    }

    fun fillParentFields(name: String, mobile: String) {
        binding.etParentName.setText(name)
        binding.etParentMobile.setText(mobile)
    }

    private fun setupPresenter() {
        // Injection must come before onAttach and before onCreate reads anything from the
        // presenter.
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    override fun onParentSaved() {
        // Tells the caller that parent data changed before this screen closes.
        setResult(RESULT_OK)
        finish()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_ADD_PARENT_FROM_CONTACTS && resultCode == RESULT_OK && intent != null) {
            // A result without both extras is ignored.
            if (intent.hasExtra("name") && intent.hasExtra("number")) {
                val name = intent.getStringExtra("name")
                // Every non-digit is removed, so "+91 98765-43210" becomes "919876543210". That is
                // 12 digits starting with 91, so the next step leaves "9876543210".
                var number = intent.getStringExtra("number")
                    ?.replace("[^0-9]".toRegex(), "")
                    ?.trim()

                // Drop the leading "91" country code from 12-digit numbers
                if (number != null && number.length > 10 && number.startsWith("91") && number.length == 12) {
                    number = number.substring(2)
                }

                if (name != null && number != null)
                    fillParentFields(name, number)
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ActivityAddEditParentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupPresenter()
        // Extras are read after setupPresenter because the organization lookups below need the
        // presenter.
        studentId = intent.getIntExtra("EXTRA_STUDENT_ID", -1)
        parentId= intent.getIntExtra("EXTRA_PARENT_ID", -1)
        userName = intent.getStringExtra("EXTRA_USER_NAME")
        userNumber = intent.getStringExtra("EXTRA_USER_NUMBER")
        userEmail = intent.getStringExtra("EXTRA_USER_EMAIL")
        signedUpStatus = intent.getIntExtra("SIGNED_UP_KEY", AppConstants.YesNo.NO.value)
        mobileRegex = presenter.getOrganizationDetails()?.mobileRegex?.toRegex()
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (userName != null) {
            binding.etParentName.setText(userName)
        }

        if (userEmail != null) {
            binding.etParentEmail.setText(userEmail)
            // The email stays editable only while the signed-up status is No.
            binding.etParentEmail.isEnabled = ViewUtils.isNo(signedUpStatus)

            if (!ViewUtils.isNo(signedUpStatus))
                binding.etParentEmail.setBackgroundResource(R.drawable.shape_rectangle_disabled)
        }

        // Add mode only when both number and email are null or empty; a prefilled name alone keeps
        // add mode. Only add mode shows the contacts picker.
        if (!ViewUtils.isNotNullOrEmpty(userNumber) && !ViewUtils.isNotNullOrEmpty(userEmail)) {
            isEditMode = false
            supportActionBar?.setTitle(getString(R.string.add_parent))
            binding.etParentMobile.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
            binding.etParentEmail.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
            binding.ivAddFromContacts.visibility = View.VISIBLE
            binding.clAddParent.visibility = View.VISIBLE
        } else {
            isEditMode = true
            supportActionBar?.setTitle(getString(R.string.edit_parent))
        }
        if (ViewUtils.isNotNullOrEmpty(userNumber)) {
            userNumber = userNumber?.replace("[^0-9]".toRegex(), "")?.trim()
            // countryIso is assigned only here, so it stays empty when no number was passed. It
            // also stays empty when the organization has no ISO; then startsWith("") is true and
            // substring(0) leaves the number unchanged.
            presenter.getOrganizationDetails()?.countryISO?.let {
                countryIso = it
            }
            // Strip the organization's country prefix from the stored number
            if (userNumber?.startsWith(countryIso) == true) {
                userNumber = userNumber?.substring(countryIso.length)
            }
            binding.etParentMobile.setText(userNumber)
            binding.etParentMobile.isEnabled = ViewUtils.isNo(signedUpStatus)
            // Greying uses isYes while enabling uses isNo, so a status that is neither leaves the
            // field disabled with its normal background.
            if (ViewUtils.isYes(signedUpStatus))
                binding.etParentMobile.setBackgroundResource(R.drawable.shape_rectangle_disabled)

        }

        // Without organization details the mobile-only default stays, so mobile is required and
        // email is not.
        presenter.getOrganizationDetails()?.let {
            saveUserInfoType = it.saveUserInfoType
        }

        mobileRequired = (saveUserInfoType == AppConstants.UserInfoType.MOBILE.value || saveUserInfoType == AppConstants.UserInfoType.BOTH.value)
        emailRequired = (saveUserInfoType == AppConstants.UserInfoType.EMAIL.value || saveUserInfoType == AppConstants.UserInfoType.BOTH.value)

        binding.tvMobileNoHint.visibility = ViewUtils.toVisibility(mobileRequired)
        binding.tvEmailIdHint.visibility = ViewUtils.toVisibility(emailRequired)

        // Listeners are attached last, so no click can reach onSaveClicked before mode and
        // required flags are set.
        binding.ivAddFromContacts.setOnClickListener { onAddFromContactsClicked(it) }
        binding.btnSave.setOnClickListener { onSaveClicked(it) }
        binding.ivBack.setOnClickListener { onBackClicked(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow behaves the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }
}
