package helpers

import android.content.Context
import android.content.Intent

/** General helpers of the screens, through one shared instance. */
class Utils private constructor() {

    /** Opens the system share sheet with the text. */
    fun shareText(text: String, context: Context) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(intent, null)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    companion object {
        private val instance = Utils()

        fun getInstance(): Utils = instance
    }
}
