package utils

import android.app.Activity
import android.content.Intent

/** Shares a coupon: its name and code with the app's store link, by any app or by WhatsApp. */
class CurrencyFormatter private constructor() {

    fun share(activity: Activity, appText: String, name: String?, code: String?) =
        share(activity, appText, name, code, 1)

    /** isGenericShare 1: the system's share sheet; otherwise WhatsApp. */
    fun share(activity: Activity, appText: String, name: String?, code: String?, isGenericShare: Int) {
        val text = listOfNotNull(name, code?.let { "Use code $it" }, appText).joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        if (isGenericShare != 1) intent.setPackage("com.whatsapp")
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else if (isGenericShare == 1) {
            activity.startActivity(Intent.createChooser(intent, name))
        }
    }

    companion object {
        private val instance = CurrencyFormatter()

        @JvmStatic
        fun getInstance() = instance
    }
}
