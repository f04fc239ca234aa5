package utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import constants.AppConstants

/**
 * Opens the screen that a link names. A screen takes links by declaring, in the manifest, an
 * intent filter for the action "co.valmera.app.deeplink.<SCREEN>"; the link's model travels as
 * the extra PARAM_DEEPLINK. A link to a screen that no activity takes opens nothing, except when
 * the user's type is given: then a home tab (SCREEN_*) opens the home of that type on that tab
 * (PARAM_TAB_NAME), and UTIL_LOGIN_REGISTRATION opens the login screen.
 */
object DeeplinkNavigator {
    const val ACTION_PREFIX = "co.valmera.app.deeplink."
    const val EXTRA_DEEPLINK = "PARAM_DEEPLINK"
    const val EXTRA_USER_KEY = "PARAM_USER_KEY"
    const val USER_CATEGORY_PREFIX = "co.valmera.app.deeplink.user."

    private const val HOME_TUTOR = "co.valmera.app.ui.tutor.home.HomeActivity"
    private const val HOME_STUDENT = "co.valmera.app.ui.student.home.StudentHomeActivity"
    private const val HOME_PARENT = "co.valmera.app.ui.parent.home.ParentHomeActivity"
    private const val LOGIN = "co.valmera.app.ui.common.loginV2.LoginLandingActivity"

    /** The signed-in user's key, handed to every screen a link opens. */
    private var userKey: String? = null

    @JvmStatic
    fun applyUserKey(userKey: String) {
        this.userKey = userKey
    }

    /** The intent for the link's screen, or null when no activity takes it. */
    @JvmStatic
    fun buildIntent(context: Context, deeplinkModel: DeeplinkModel): Intent? {
        val screen = deeplinkModel.screen ?: return null
        val intent = Intent(ACTION_PREFIX + screen)
            .setPackage(context.packageName)
            .putExtra(EXTRA_DEEPLINK, deeplinkModel)
        userKey?.let { intent.putExtra(EXTRA_USER_KEY, it) }
        // A link that a screen takes for one type of user only (its filter names the category
        // USER_CATEGORY_PREFIX + the type, e.g. a batch: the tutor's or the student's view) goes to
        // the screen for the signed-in user's type.
        val userType = (context.applicationContext as? ValmeraApplication)?.analyticsHelper?.getUserType()
        AppConstants.PersonType.values().firstOrNull { it.value == userType }?.let { type ->
            val typed = Intent(intent).addCategory(USER_CATEGORY_PREFIX + type.name)
            if (typed.resolveActivity(context.packageManager) != null) return typed
        }
        return if (intent.resolveActivity(context.packageManager) != null) intent else null
    }

    /** Opens the link's screen, if an activity takes it. */
    @JvmStatic
    fun navigate(activity: Activity, deeplinkModel: DeeplinkModel) {
        openDeeplink(activity, deeplinkModel, null)
    }

    /** Opens the link's screen with the extras given, if an activity takes it. */
    @JvmStatic
    fun navigate(activity: Activity, deeplinkModel: DeeplinkModel, extras: Bundle?) {
        openDeeplink(activity, deeplinkModel, extras)
    }

    /** Opens the link's screen with the extras given, if an activity takes it. */
    @JvmStatic
    fun openDeeplink(activity: Activity, deeplinkModel: DeeplinkModel, extras: Bundle?) {
        val intent = buildIntent(activity, deeplinkModel) ?: return
        extras?.let { intent.putExtras(it) }
        activity.startActivity(intent)
    }

    /** Opens the link's screen for a user of the type given. Returns whether a screen was opened. */
    @JvmStatic
    fun navigate(context: Context, deeplinkModel: DeeplinkModel, userType: Int): Boolean =
        navigateForUser(context, deeplinkModel, userType)

    /**
     * Opens the link's screen; a home tab needs the user's type (null: the home is not known).
     * Returns whether a screen was opened.
     */
    @JvmStatic
    fun navigateForUser(context: Context, deeplinkModel: DeeplinkModel, userType: Int?): Boolean {
        val screen = deeplinkModel.screen ?: return false
        val intent = buildIntent(context, deeplinkModel) ?: when {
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
