/*
 * Draws a vertical list of tappable rows, built in code from the options list, as a bottom sheet.
 * setOptions may come before or after the view exists. Before, the options are only stored and
 * onCreateView draws them. After, the held layout is redrawn at once. A tap reports the option and
 * the sheet's tag to the listener.
 */
package bottomsheet

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet of options (title, icon, id), set after it is shown; a pick tells the listener
 * (with the tag the sheet was shown under) and, when dismissOnPick, closes the sheet.
 */
class MyBottomSheetFragment(
    private val manager: FragmentManager,
    private val listener: MyBottomSheetListener,
    private val dismissOnPick: Boolean
) : BottomSheetDialogFragment() {

    private val options = ArrayList<MyBottomSheetDTO>()
    private var layout: LinearLayout? = null

    fun setOptions(list: ArrayList<MyBottomSheetDTO>) {
        options.clear()
        options.addAll(list)
        // Before onCreateView, layout is null and the options are only stored.
        layout?.let { fill(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LinearLayout(requireContext())
        view.orientation = LinearLayout.VERTICAL
        layout = view
        fill(view)
        return view
    }

    private fun fill(view: LinearLayout) {
        // Cleared first so that a second setOptions replaces the rows rather than adding to them.
        view.removeAllViews()
        val density = resources.displayMetrics.density
        for (item in options) {
            val row = TextView(requireContext())
            row.text = item.title
            row.gravity = Gravity.CENTER_VERTICAL
            // A 48dp row; at density 3.0 that is 144 px.
            row.minHeight = (48 * density).toInt()
            row.setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
            row.compoundDrawablePadding = (16 * density).toInt()
            item.image?.let { row.setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0) }
            row.setOnClickListener {
                // The tag the sheet was shown under, or an empty string if it has none.
                listener.onUploadOptionSelected(item, tag ?: "")
                // Closes even after the host's state has been saved, where a plain dismiss would
                // throw.
                if (dismissOnPick) dismissAllowingStateLoss()
            }
            view.addView(row)
        }
    }
}
