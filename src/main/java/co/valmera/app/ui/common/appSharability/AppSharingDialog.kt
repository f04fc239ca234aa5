/*
 * Shows an AppSharingData's title and share message in a two-button dialog. Share sends the
 * message as plain text through the system share chooser, then tells the optional listener. Later
 * only closes the dialog.
 */
package co.valmera.app.ui.common.appSharability

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import co.valmera.app.R
import co.valmera.app.ui.common.appSharability.data.AppSharingData

/** Offers to share an achievement: its title and message, with a Share button that opens the share sheet. */
object AppSharingDialog {

    /**
     * Lets Java callers write AppSharingDialog.newInstance(...) without going through INSTANCE.
     */
    @JvmStatic
    fun newInstance(context: Context, data: AppSharingData, listener: ShareActionListener?): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(data.title)
            .setMessage(data.shareMessage)
            .setPositiveButton(R.string.app_sharing_share) { _, _ ->
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, data.shareMessage)
                context.startActivity(Intent.createChooser(send, context.getString(R.string.app_sharing_share)))
                // Runs as soon as the chooser is started, with no result back, so onAppShared
                // fires even if the user then closes the share sheet without sending.
                listener?.onAppShared(data)
            }
            .setNegativeButton(R.string.app_sharing_later, null)
            .create()
}
