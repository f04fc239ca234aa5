package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import co.valmera.app.R

/**
 * Asks the user to accept the organisation's terms and conditions (the page at url, which "Read"
 * opens). It cannot be dismissed otherwise; the listener is told on acceptance.
 */
class TermsAndConditionsDialog(
    private val url: String = "",
    private val listener: Listener? = null
) : DialogFragment() {

    interface Listener {
        fun onTermsAccepted()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        // Recreated by the system without its listener: the home asks again next session.
        if (listener == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.terms_title)
            .setMessage(getString(R.string.terms_message, url))
            .setPositiveButton(R.string.terms_accept) { _, _ -> listener?.onTermsAccepted() }
            .setNeutralButton(R.string.terms_read, null)
            .create()
        dialog.setOnShowListener {
            // Opening the page keeps the dialog up, so the user still has to accept.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
        return dialog
    }
}
