package utils

import android.app.Activity
import android.content.Intent

/** Shares a text (a course's link) to one app by its package, or through the system's chooser. */
class ShareHelper private constructor() {

    /** Sends the url and text to the app with this package; without that app, the chooser opens. */
    fun shareToApp(activity: Activity, packageName: String, shareUrl: String?, shareText: String?) {
        val text = listOfNotNull(shareText, shareUrl).filter { it.isNotEmpty() }.distinct().joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        val toApp = Intent(intent).setPackage(packageName)
        if (toApp.resolveActivity(activity.packageManager) != null) activity.startActivity(toApp)
        else activity.startActivity(Intent.createChooser(intent, null))
    }

    /** Sends the text through the system's chooser. */
    fun shareGeneric(activity: Activity, shareText: String?) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText ?: "")
        activity.startActivity(Intent.createChooser(intent, null))
    }

    companion object {
        private val instance = ShareHelper()

        @JvmStatic
        fun getInstance(): ShareHelper = instance
    }
}
