/*
 * Shows a list of text lines in a bottom sheet. newInstance stores the lines in the arguments, and
 * onCreateView builds a vertical LinearLayout in code with one TextView per line.
 */
package co.valmera.app.ui.common.notifications.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A bottom sheet of the info lines about sending a notification as SMS. */
class InfoMessageSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        // Converts 16 dp to pixels: at density 2.0 the padding is 32 px on every side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, padding)
        // requireArguments throws when the sheet was made without newInstance. A Bundle without
        // the list adds no lines and leaves an empty padded sheet.
        requireArguments().getStringArrayList(ARG_MESSAGES)?.forEach { line ->
            layout.addView(TextView(requireContext()).apply { text = line })
        }
        return layout
    }

    companion object {
        private const val ARG_MESSAGES = "ARG_MESSAGES"

        fun newInstance(messages: ArrayList<String>): InfoMessageSheet =
            InfoMessageSheet().apply { arguments = Bundle().apply { putStringArrayList(ARG_MESSAGES, messages) } }
    }
}
