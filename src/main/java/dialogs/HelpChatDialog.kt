package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import utilities.DeeplinkNavigator

/** Asks the user to chat with help and, when they agree, opens the help chat the link names. */
class HelpChatDialog(private val activity: Activity, private val deeplinkModel: DeeplinkModel) {

    fun show() {
        AlertDialog.Builder(activity)
            .setMessage(R.string.help_chat_message)
            .setPositiveButton(R.string.help_chat_action) { _, _ -> DeeplinkNavigator.navigate(activity, deeplinkModel) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
