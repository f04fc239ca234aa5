package batchtab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.base.BaseFragment

/**
 * A profile's batches tab: the user's batches, the one opened from (EXTRA_OPENED_BATCH_CODE)
 * first (none are listed yet; the batches area brings them, and with them editing).
 */
class BatchTabFragment : BaseFragment() {

    /** The screen whose edit button edits this tab. */
    interface Listener {
        /** true hides the screen's edit button (while this tab edits), false shows it. */
        fun setFabShown(shouldShowFab: Boolean)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (16 * resources.displayMetrics.density).toInt()
        val text = TextView(requireContext())
        text.setPadding(padding, padding, padding, padding)
        return text
    }

    override fun setUpViews(view: View) {
        val tab = arguments?.getSerializable(ARG_TAB) as? Tab
        (view as TextView).text = getString(R.string.profile_tab_empty, tab?.tabNameToShow ?: "")
    }

    /** The screen's edit button was tapped: with no batches listed there is nothing to edit. */
    fun onEditRequested() {
        (activity as? Listener)?.setFabShown(false)
    }

    companion object {
        private const val ARG_META_DATA = "ARG_META_DATA"
        private const val ARG_TAB = "ARG_TAB"
        private const val ARG_OPENED_BATCH_CODE = "ARG_OPENED_BATCH_CODE"

        fun newInstance(metaData: MetaData, tab: Tab): BatchTabFragment = newInstanceWithBatch(metaData, tab, null)

        fun newInstanceWithBatch(metaData: MetaData, tab: Tab, openedBatchCode: String?): BatchTabFragment {
            val fragment = BatchTabFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(ARG_META_DATA, metaData)
                putSerializable(ARG_TAB, tab)
                putString(ARG_OPENED_BATCH_CODE, openedBatchCode)
            }
            return fragment
        }
    }
}
