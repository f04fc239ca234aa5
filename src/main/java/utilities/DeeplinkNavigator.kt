package utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/**
 * Opens the screen that a link names. A screen takes links by declaring, in the manifest, an
 * intent filter for the action "co.valmera.app.deeplink.<SCREEN>"; the link's model travels as
 * the extra PARAM_DEEPLINK. A link to a screen that no activity takes opens nothing.
 */
object DeeplinkNavigator {
    const val ACTION_PREFIX = "co.valmera.app.deeplink."
    const val EXTRA_DEEPLINK = "PARAM_DEEPLINK"
    const val EXTRA_USER_KEY = "PARAM_USER_KEY"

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
        return if (intent.resolveActivity(context.packageManager) != null) intent else null
    }

    /** Opens the link's screen, if an activity takes it. */
    @JvmStatic
    fun navigate(activity: Activity, deeplinkModel: DeeplinkModel) {
        openDeeplink(activity, deeplinkModel, null)
    }

    /** Opens the link's screen with the extras given, if an activity takes it. */
    @JvmStatic
    fun openDeeplink(activity: Activity, deeplinkModel: DeeplinkModel, extras: Bundle?) {
        val intent = buildIntent(activity, deeplinkModel) ?: return
        extras?.let { intent.putExtras(it) }
        activity.startActivity(intent)
    }
}
