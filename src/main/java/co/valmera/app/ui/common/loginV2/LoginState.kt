package co.valmera.app.ui.common.loginV2

/** The outcome of an OTP sign-in. */
sealed class LoginState {
    data class LoginSuccess(val token: String?) : LoginState()
    data class RegistrationRequired(val data: RegistrationData) : LoginState()
    data class ConflictError(val message: String?) : LoginState()
}
