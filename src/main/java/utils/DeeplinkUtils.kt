package utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import utilities.DeeplinkNavigator

/** Opens a deeplink's screen for a user type (see DeeplinkNavigator), or a help video's. */
object DeeplinkUtils {
    @JvmStatic
    fun openDeeplink(context: Context, deeplinkModel: DeeplinkModel, userType: Int? = null) {
        DeeplinkNavigator.navigateForUser(context, deeplinkModel, userType)
    }

    /** The intent for the link's screen (see DeeplinkNavigator.buildIntent), or null when none takes it. */
    @JvmStatic
    fun createIntent(context: Context, deeplinkModel: DeeplinkModel): Intent? =
        DeeplinkNavigator.buildIntent(context, deeplinkModel)

    /** Opens the screen that plays the help video (its deeplink); a video with none opens nothing. */
    @JvmStatic
    fun openHelpVideo(activity: Activity?, helpVideoData: HelpVideoData?) {
        val deeplink = helpVideoData?.deeplink ?: return
        activity?.let { DeeplinkNavigator.navigateForUser(it, deeplink, null) }
    }
}
