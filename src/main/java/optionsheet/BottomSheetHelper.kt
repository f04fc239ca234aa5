/*
 * Keeps at most one options sheet per helper: show closes the previous one, builds a new sheet
 * from the options and shows it under the given tag. The options travel in the fragment's
 * arguments as three parallel arrays, so a sheet recreated by the system can rebuild its rows. The
 * listener, however, is a plain field and does not survive recreation. A tap on a row reports the
 * option and the sheet's tag, then closes the sheet.
 */
package optionsheet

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
 * Shows a list of options (title, icon, id) in a bottom sheet and tells the listener which one
 * was picked; the sheet closes on a pick.
 */
class BottomSheetHelper(private val fragmentManager: FragmentManager, private val listener: BottomSheetListener) {

    private var sheet: OptionsSheet? = null

    /** Shows the options; tag comes back with the picked one. */
    fun show(options: ArrayList<MyBottomSheetDTO>, tag: String?) {
        dismiss()
        val newSheet = OptionsSheet.newInstance(options)
        newSheet.listener = listener
        sheet = newSheet
        newSheet.show(fragmentManager, tag)
    }

    fun dismiss() {
        // isAdded skips a sheet that is already gone. dismissAllowingStateLoss also works after
        // the host's state was saved, where a plain dismiss would throw.
        sheet?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
        sheet = null
    }

    /**
     * The sheet itself; after a recreation it tells the host activity when that is the listener.
     */
    class OptionsSheet : BottomSheetDialogFragment() {
        var listener: BottomSheetListener? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val args = requireArguments()
            val titles = args.getStringArray(ARG_TITLES).orEmpty()
            val images = args.getIntArray(ARG_IMAGES) ?: IntArray(0)
            val ids = args.getIntArray(ARG_IDS) ?: IntArray(0)
            // Sizes are written in dp and turned into pixels with the screen density; at density
            // 2.0, the 48 dp row height becomes 96 px.
            val density = resources.displayMetrics.density
            val layout = LinearLayout(requireContext())
            layout.orientation = LinearLayout.VERTICAL
            layout.setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
            for (i in titles.indices) {
                // The three arrays have the same length because newInstance builds them from one
                // list, and an image of 0 stands for no icon.
                val item = MyBottomSheetDTO(titles[i], images[i].takeIf { it != 0 }, ids[i])
                val row = TextView(requireContext())
                row.text = item.title
                row.gravity = Gravity.CENTER_VERTICAL
                row.minHeight = (48 * density).toInt()
                row.setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
                row.compoundDrawablePadding = (16 * density).toInt()
                item.image?.let { row.setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0) }
                // Inside the fragment, tag is the tag that was passed to show. After a recreation
                // the listener is null, so the host activity is told if it implements
                // BottomSheetListener; otherwise nobody is told.
                row.setOnClickListener {
                    (listener ?: activity as? BottomSheetListener)?.onBottomSheetItemClick(item, tag)
                    dismissAllowingStateLoss()
                }
                layout.addView(row)
            }
            return layout
        }

        companion object {
            private const val ARG_TITLES = "ARG_TITLES"
            private const val ARG_IMAGES = "ARG_IMAGES"
            private const val ARG_IDS = "ARG_IDS"

            fun newInstance(options: List<MyBottomSheetDTO>): OptionsSheet {
                val sheet = OptionsSheet()
                sheet.arguments = Bundle().apply {
                    putStringArray(ARG_TITLES, options.map { it.title }.toTypedArray())
                    putIntArray(ARG_IMAGES, options.map { it.image ?: 0 }.toIntArray())
                    putIntArray(ARG_IDS, options.map { it.id }.toIntArray())
                }
                return sheet
            }
        }
    }
}
