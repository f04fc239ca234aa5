/*
 * Outcomes of a registration check: a sign-in token, a new user's sign-up data, or a conflict
 * message.
 */
package co.valmera.app.ui.common.loginV2

sealed class RegistrationResult {
    data class LoggedIn(val token: String) : RegistrationResult()
    data class NewUser(val data: RegistrationData) : RegistrationResult()
    data class Conflict(val message: String?) : RegistrationResult()
}
