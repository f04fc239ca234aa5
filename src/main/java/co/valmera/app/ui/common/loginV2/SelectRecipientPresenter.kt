package co.valmera.app.ui.common.loginV2

/**
 * Result of the registration check: a logged-in token, data for the sign-up flow, or a 409
 * conflict message.
 */
sealed class SelectRecipientPresenter {
    data class LoggedIn(val token: String) : SelectRecipientPresenter()
    data class NewUser(val data: RegistrationData) : SelectRecipientPresenter()
    data class Conflict(val message: String?) : SelectRecipientPresenter()
}
