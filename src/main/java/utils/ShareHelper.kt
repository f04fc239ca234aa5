package utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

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

    /** What a screen shares: an image of it (null when it has none) and a text. */
    class ShareContent(val bitmap: Bitmap?, val shareText: String?)

    companion object {
        private val instance = ShareHelper()

        /** Shares the text with the image (saved to the device's pictures) through the chooser. */
        @JvmStatic
        fun shareWithImage(bitmap: Bitmap?, activity: Activity, shareText: String?) {
            val image = bitmap?.let {
                try {
                    MediaStore.Images.Media.insertImage(activity.contentResolver, it, "share", null)
                } catch (e: Exception) {
                    null
                }
            }
            if (image == null) {
                instance.shareGeneric(activity, shareText)
                return
            }
            val intent = Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(image))
                .putExtra(Intent.EXTRA_TEXT, shareText ?: "")
            activity.startActivity(Intent.createChooser(intent, null))
        }

        /** Shares the content's text on WhatsApp (the chooser without it). */
        @JvmStatic
        fun shareContent(activity: Activity, content: ShareContent) {
            instance.shareToApp(activity, "com.whatsapp", null, content.shareText)
        }

        @JvmStatic
        fun getInstance(): ShareHelper = instance
    }
}
