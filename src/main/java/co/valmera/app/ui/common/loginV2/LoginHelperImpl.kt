package co.valmera.app.ui.common.loginV2

import android.content.Intent
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import auth.LoginHelper
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.ResourceState
import co.valmera.app.ui.common.splash.KSplashActivity
import com.otpless.dto.OtplessResponse
import com.truecaller.android.sdk.TrueProfile
import auth.WhatsAppDetails
import utilities.DeeplinkNavigator

/**
 * Signs in with a shared profile through LoginViewModel's registration check: a signed-up user
 * restarts the app at the splash, which opens their home; a new user goes to registration with
 * the number found; a conflict shows the backend's message. Results are observed on the fragment,
 * when one is given, else on the activity.
 */
class LoginHelperImpl(
    private val activity: FragmentActivity,
    private val fragment: Fragment?,
    private val viewModel: LoginViewModel
) : LoginHelper {

    override fun loginUser(loginType: Int, trueProfile: TrueProfile?, otplessResult: OtplessResponse?) {
        val whatsAppDetails = otplessResult?.data?.let { WhatsAppDetails(it.optString("waId", null)) }
        viewModel.checkUserRegistered(loginType, viewModel.baseView.getOrgId(), trueProfile, whatsAppDetails)
            .observe(fragment?.viewLifecycleOwner ?: activity) { resource ->
                if (resource.status != ResourceState.SUCCESS) return@observe
                when (val result = resource.data) {
                    is RegistrationResult.LoggedIn -> activity.startActivity(
                        Intent(activity, KSplashActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                    )
                    is RegistrationResult.NewUser -> DeeplinkNavigator.navigate(
                        activity,
                        DeeplinkModel().apply {
                            screen = "UTIL_LOGIN_REGISTRATION"
                            paramOne = "level_1"
                            paramTwo = result.data.enteredMobileNumberOrEmail ?: loginType.toString()
                        }
                    )
                    is RegistrationResult.Conflict ->
                        Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
                    null -> Unit
                }
            }
    }
}
