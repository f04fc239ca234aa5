package utils

import android.content.Context
import android.content.Intent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import constants.AppConstants

/**
 * Opens the screen that a deeplink names. A home tab (SCREEN_*) opens the home of the user's type
 * on that tab (PARAM_TAB_NAME); UTIL_LOGIN_REGISTRATION opens the login screen. Other screens are
 * left to the areas that bring them.
 */
object DeeplinkNavigator {

    private const val HOME_TUTOR = "co.valmera.app.ui.tutor.home.HomeActivity"
    private const val HOME_STUDENT = "co.valmera.app.ui.student.home.StudentHomeActivity"
    private const val HOME_PARENT = "co.valmera.app.ui.parent.home.ParentHomeActivity"
    private const val LOGIN = "co.valmera.app.ui.common.loginV2.LoginLandingActivity"

    /** Returns whether a screen was opened. */
    @JvmStatic
    fun navigate(context: Context, deeplinkModel: DeeplinkModel, userType: Int?): Boolean {
        val screen = deeplinkModel.screen ?: return false
        val intent = when {
            screen == "UTIL_LOGIN_REGISTRATION" -> Intent().setClassName(context, LOGIN)
                .putExtra("PARAM_LEVEL", deeplinkModel.paramOne)
            screen.startsWith("SCREEN_") -> {
                val home = when (userType) {
                    AppConstants.PersonType.TUTOR.value -> HOME_TUTOR
                    AppConstants.PersonType.STUDENT.value -> HOME_STUDENT
                    AppConstants.PersonType.PARENT.value -> HOME_PARENT
                    else -> return false
                }
                Intent().setClassName(context, home)
                    .putExtra("PARAM_TAB_NAME", screen)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            else -> return false
        }
        context.startActivity(intent)
        return true
    }
}
