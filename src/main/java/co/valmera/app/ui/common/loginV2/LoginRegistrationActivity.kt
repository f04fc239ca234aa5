package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceState
import databinding.ActivityLoginRegistrationBinding
import extensions.isValidMobile
import utilities.DeeplinkNavigator

/**
 * The sign-in screen that the login screen's links open (deeplink UTIL_LOGIN_REGISTRATION, its
 * paramTwo the number typed there, if any): asks the backend for an OTP for the mobile number,
 * signs in with the OTP, then goes through the splash screen to the home of the user's type.
 */
class LoginRegistrationActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginRegistrationBinding
    private lateinit var viewModel: LoginV2ViewModel
    private var sessionId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginRegistrationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this, vmFactory)[LoginV2ViewModel::class.java]
        intent.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.paramTwo
            ?.takeIf { it.isValidMobile() }?.let { binding.etMobile.setText(it) }

        binding.btnGetOtp.setOnClickListener { requestOtp() }
        binding.btnVerify.setOnClickListener { verifyOtp() }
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
                }
            }
        }
    }

    private fun mobile(): String = binding.etMobile.text.toString().trim()

    private fun requestOtp() {
        if (!mobile().isValidMobile()) {
            showMessage(getString(R.string.check_entered_number))
            return
        }
        viewModel.generateOtp(mobile(), dataManager.getOrgId(), 0, false, "",
            viewModel.getCachedOrgSettings()?.data?.countryISO ?: "")
    }

    private fun verifyOtp() {
        val otp = binding.etOtp.text.toString().trim()
        viewModel.loginWithOtp(mobile(), otp, 0, sessionId, dataManager.getOrgId(), false).observe(this) {
            when (it.status) {
                ResourceState.LOADING -> showProgress2()
                ResourceState.ERROR -> hideProgress()
                ResourceState.SUCCESS -> {
                    hideProgress()
                    when (val state = it.data) {
                        is LoginState.LoginSuccess -> {
                            startActivity(LoginLandingActivity.splashIntent(this))
                            finish()
                        }
                        is LoginState.ConflictError -> onError(state.message)
                        else -> Unit
                    }
                }
            }
        }
    }
}
