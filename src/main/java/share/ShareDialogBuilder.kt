/*
 * Builds an AlertDialog titled and worded from the sharing data. Its share button wraps the
 * message in a plain-text ACTION_SEND intent and opens it through a system chooser. Cancel only
 * dismisses the dialog.
 */
package share

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import co.valmera.app.R
import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** The dialog that offers to share an achievement (AppSharingData) through the apps that send text. */
object ShareDialogBuilder {

    @JvmStatic
    fun newInstance(context: Context, data: AppSharingData, activity: Activity): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(data.title)
            .setMessage(data.shareMessage)
            .setPositiveButton(R.string.share) { _, _ ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, data.shareMessage)
                // The chooser is started from the given activity rather than the dialog's context,
                // and it reuses the title as its heading.
                activity.startActivity(Intent.createChooser(send, data.title))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
}
