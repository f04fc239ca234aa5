/*
 * Routes a tapped push notification to its destination and then closes itself. onCreate reads the
 * notification JSON from the "param_json_object" extra and reports the open to the presenter. It
 * then opens one of four places: a deeplink through DeeplinkUtils, an external viewer, the in-app
 * web view, or a home screen chosen by getLandingIntent from the user's role. setupComponent must
 * run first, because every later step reads the injected presenter.
 */
package co.valmera.app.ui.common.deeplink

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.pushNotification.GenericPushModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.home.HomeActivity
import notificationpresenter.NotificationLandingPresenter
import com.google.gson.Gson
import javax.inject.Inject
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import constants.AppConstants
import utils.DeeplinkUtils

class NotificationLandingActivity : BaseActivity() {

    @Inject
    internal lateinit var presenter: NotificationLandingPresenter<Any>

    private fun setupComponent() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Checks run in this order, so a tutor always lands on HomeActivity even when shouldShowLogin
     * would be true. A student reaches StudentHomeActivity only when login is not required, and
     * everyone else gets LoginLandingActivity.
     */
    private fun getLandingIntent(): Intent {
        return when {
            presenter.isTutor() -> {
                Intent(this, HomeActivity::class.java)
            }
            presenter.shouldShowLogin() -> {
                Intent(this, LoginLandingActivity::class.java)
            }
            presenter.isStudent() -> {
                Intent(this, StudentHomeActivity::class.java)
            }
            else -> {
                Intent(this, LoginLandingActivity::class.java)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupComponent()
        val bundle = intent.extras
        // A missing bundle or extra becomes "". JSONObject("") then throws, so payload is null and
        // the user goes straight to the landing screen.
        val jsonObject: String = bundle?.getString("param_json_object") ?: ""

        val payload: JSONObject? = try {
            JSONObject(jsonObject)

        } catch (e: Exception) {
            null
        }
        // The raw string is reported before parsing is checked, so even unparseable payloads are
        // recorded as opened.
        presenter.onNotificationOpened(jsonObject)
        if(payload != null) {
            // Only payloads whose "type" equals the NEW_PUSH value are read as GenericPushModel.
            // Every other payload follows the older deeplink-or-home path below.
            val isNewPushNotification = payload.optString("type") == AppConstants.PushType.NEW_PUSH.value
            if(isNewPushNotification) {
                val type = object: TypeToken<GenericPushModel>(){}.type
                val notification: GenericPushModel = Gson().fromJson(payload.toString(), type)
                // The deeplink is taken only when openLinkExternally holds the INVALID value and a
                // deeplink string exists. That string is itself JSON and is parsed into a
                // DeeplinkModel, then opened for the current user's type.
                if(notification.openLinkExternally == AppConstants.YesNo.INVALID.value && !notification.deeplink.isNullOrEmpty()) {
                    DeeplinkUtils.openDeeplink(
                        this,
                        Gson().fromJson(notification.deeplink, DeeplinkModel::class.java),
                        presenter.getUser().type
                    )
                } else if(notification.openLinkExternally == AppConstants.YesNo.YES.value) {
                    // If no installed app handles the URL, the error is only printed. Nothing else
                    // opens, and the activity still finishes.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(notification.openUrl))
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                } else {
                    // An empty openUrl with no external flag falls back to the role-based home
                    // screen.
                    if (notification.openUrl.isNotEmpty()) {
                        val intent = Intent(this, CommonWebViewActivity::class.java)
                        intent.putExtra("PARAM_URL", notification.openUrl)
                        intent.putExtra("PARAM_SHOW_SHARE", true)
                        startActivity(intent)
                    } else {
                        startActivity(getLandingIntent())
                    }
                }
            } else {
                // optString returns "" for a missing key, so a payload without "deeplink" goes to
                // the home screen.
                if (payload.optString("deeplink").isNotEmpty()) {
                    DeeplinkUtils.openDeeplink(
                        this,
                        Gson().fromJson(payload.getString("deeplink"), DeeplinkModel::class.java),
                        presenter.getUser().type
                    )
                } else {
                    val intent = getLandingIntent()
                    val type: String = payload.optString("type")
                    // The type and the full raw JSON are passed on, so the home screen can act on
                    // the notification itself.
                    intent.putExtra("type", type)
                    intent.putExtra("param_json_object", jsonObject)
                    startActivity(intent)
                }
            }
        } else {
            startActivity(getLandingIntent())
        }
        // Reached on every path, so this activity never stays in the back stack.
        finish()
    }
}
