package co.valmera.app.ui.common.userprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.base.BaseFragment

/** A profile's tab whose area is still to come: it says that the tab has nothing yet. */
abstract class EmptyProfileTabFragment : BaseFragment() {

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

    companion object {
        private const val ARG_META_DATA = "ARG_META_DATA"
        private const val ARG_TAB = "ARG_TAB"

        /** The tab's fragment with the profile and the tab it shows. */
        fun <T : EmptyProfileTabFragment> T.withProfile(metaData: MetaData, tab: Tab): T = apply {
            arguments = Bundle().apply {
                putSerializable(ARG_META_DATA, metaData)
                putSerializable(ARG_TAB, tab)
            }
        }
    }
}
