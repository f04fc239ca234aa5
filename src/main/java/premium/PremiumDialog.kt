package premium

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import co.valmera.app.R

/** Tells the tutor that a feature needs the premium plan (or that the plan is about to expire). */
class PremiumDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.premium_title)
            .setMessage(R.string.premium_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        const val TAG = "PremiumDialog"
    }
}
