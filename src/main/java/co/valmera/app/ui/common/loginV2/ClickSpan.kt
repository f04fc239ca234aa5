package co.valmera.app.ui.common.loginV2

import android.app.Activity
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import utilities.DeeplinkNavigator

/**
 * The link in the login hint that offers the other contact: while the screen asks for an email it
 * opens registration with a mobile number (login type 0), and while it asks for a mobile number,
 * with an email (login type 1).
 */
class ClickSpan(private val isEmailOptionOn: Boolean, private val activity: Activity) : ClickableSpan() {

    override fun onClick(widget: View) {
        DeeplinkNavigator.navigate(activity, DeeplinkModel().apply {
            screen = "UTIL_LOGIN_REGISTRATION"
            paramOne = "level_1"
            paramTwo = (if (isEmailOptionOn) 0 else 1).toString()
        })
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
