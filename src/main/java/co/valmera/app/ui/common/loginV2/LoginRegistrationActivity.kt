package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceState
import constants.AppConstants
import databinding.ActivityLoginRegistrationBinding
import extensions.isValidEmail
import extensions.isValidMobile
import extensions.isYes
import extensions.toVisibility
import utilities.DeeplinkNavigator

/**
 * The sign-in screen that the login screen's links open (deeplink UTIL_LOGIN_REGISTRATION, its
 * paramTwo the mobile number or email typed there, or the login type: 0 mobile, 1 email): asks
 * the backend for an OTP for the mobile number or email, and again on Resend, signs in with the
 * OTP, then goes through the splash screen to the home of the user's type. A contact with no
 * account registers here: the name and role, sent with the same OTP.
 */
class LoginRegistrationActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginRegistrationBinding
    private lateinit var viewModel: LoginV2ViewModel
    private var sessionId: Long = 0
    private var loginType = 0
    private var otpCount = 0
    private var loginResult: LiveData<Resource<LoginState>>? = null
    private var registration: RegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginRegistrationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory)[LoginV2ViewModel::class.java]
        val given = intent.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.paramTwo
        loginType = if (given == "1" || given?.isValidEmail() == true) 1 else 0
        if (loginType == 1) {
            binding.tvTitle.setText(R.string.enter_your_email_address)
            binding.etMobile.setHint(R.string.email_id_hint)
            binding.etMobile.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        given?.takeIf { isValid(it) }?.let { binding.etMobile.setText(it) }

        binding.btnGetOtp.setOnClickListener { requestOtp() }
        binding.btnResendOtp.setOnClickListener {
            viewModel.resendOtp(contact(), dataManager.getOrgId(), loginType, false, null, ++otpCount, countryIso())
        }
        binding.btnVerify.setOnClickListener { verifyOtp() }
        binding.btnSignUp.setOnClickListener { signUp() }
        viewModel.getOtpLiveData().observe(this) {
            when (it.status) {
                ResourceState.LOADING -> showProgress2()
                ResourceState.ERROR -> {
                    hideProgress()
                    onError(it.error?.localizedMessage)
                }
                ResourceState.SUCCESS -> {
                    hideProgress()
                    sessionId = it.data?.sessionId ?: 0
                    binding.etOtp.visibility = View.VISIBLE
                    binding.btnVerify.visibility = View.VISIBLE
                    binding.btnResendOtp.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun contact(): String = binding.etMobile.text.toString().trim()

    private fun isValid(contact: String) = if (loginType == 1) contact.isValidEmail() else contact.isValidMobile()

    private fun countryIso(): String = viewModel.getCachedOrgSettings()?.data?.countryISO ?: ""

    private fun requestOtp() {
        if (!isValid(contact())) {
            showMessage(getString(if (loginType == 1) R.string.check_entered_email else R.string.check_entered_number))
            return
        }
        viewModel.generateOtp(contact(), dataManager.getOrgId(), loginType, false, "", countryIso())
    }

    private fun verifyOtp() {
        val otp = binding.etOtp.text.toString().trim()
        val result = viewModel.loginWithOtp(contact(), otp, loginType, sessionId, dataManager.getOrgId(), false)
        if (result === loginResult) return
        loginResult = result
        result.observe(this) {
            when (it.status) {
                ResourceState.LOADING -> showProgress2()
                ResourceState.ERROR -> {
                    hideProgress()
                    // the view model reports a failed sign-in as an event (see handleBundleAction)
                    it.error?.let { error -> onError(error.localizedMessage) }
                }
                ResourceState.SUCCESS -> {
                    hideProgress()
                    when (val state = it.data) {
                        is LoginState.LoginSuccess -> {
                            startActivity(LoginLandingActivity.splashIntent(this))
                            finish()
                        }
                        is LoginState.RegistrationRequired -> showRegistration(state.data)
                        is LoginState.ConflictError -> onError(state.message)
                        null -> Unit
                    }
                }
            }
        }
    }

    /** No account has the contact: asks for the name and role (parent only where the org has parent logins). */
    private fun showRegistration(data: RegistrationData) {
        registration = data
        binding.btnGetOtp.visibility = View.GONE
        binding.btnVerify.visibility = View.GONE
        binding.btnResendOtp.visibility = View.GONE
        binding.rbParent.visibility = data.isParentLoginAvailable.isYes().toVisibility()
        binding.layoutRegistration.visibility = View.VISIBLE
    }

    private fun signUp() {
        val data = registration ?: return
        val name = binding.etName.text.toString().trim()
        if (name.isEmpty()) {
            showMessage(getString(R.string.login_enter_your_name))
            return
        }
        val type = when (binding.rgUserType.checkedRadioButtonId) {
            R.id.rb_tutor -> AppConstants.PersonType.TUTOR.value
            R.id.rb_parent -> AppConstants.PersonType.PARENT.value
            else -> AppConstants.PersonType.STUDENT.value
        }
        val contact = data.enteredMobileNumberOrEmail
        showProgress2()
        viewModel.verifyOtpAndLogin(
            type, name, countryIso(),
            contact.takeIf { data.loginType == 0 }, contact.takeIf { data.loginType == 1 },
            data.otp ?: "", data.sessionId ?: 0
        )
    }

    /**
     * A failed OTP or sign-in request that the view model handed to the shared error handler (with
     * no tag; a tagged one, like the login screen's update check, is not this screen's).
     */
    override fun handleBundleAction(bundle: Bundle?, tag: String?, errorCode: String?) {
        if (tag != null) return
        hideProgress()
        onError(null)
    }
}
