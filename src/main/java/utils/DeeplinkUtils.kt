package utils

import android.content.Context
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import utilities.DeeplinkNavigator

/** Opens a deeplink's screen for a user type (see DeeplinkNavigator). */
object DeeplinkUtils {
    @JvmStatic
    fun openDeeplink(context: Context, deeplinkModel: DeeplinkModel, userType: Int?) {
        DeeplinkNavigator.navigateForUser(context, deeplinkModel, userType)
    }
}
