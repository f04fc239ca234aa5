package infotab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.base.BaseFragment

/** A profile's info tab: the user's name, mobile number and email, as the backend sent them. */
class InfoTabFragment : BaseFragment() {

    /** The screen that shows the profile's name in its header. */
    interface Listener {
        fun onNameUpdated(name: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (16 * resources.displayMetrics.density).toInt()
        val text = TextView(requireContext())
        text.setPadding(padding, padding, padding, padding)
        return text
    }

    override fun setUpViews(view: View) {
        val metaData = arguments?.getSerializable(ARG_META_DATA) as? MetaData ?: return
        val lines = arrayListOf(metaData.name ?: "")
        if (!metaData.mobile.isNullOrBlank()) lines.add(getString(R.string.profile_mobile, metaData.mobile))
        if (!metaData.email.isNullOrBlank()) lines.add(getString(R.string.profile_email, metaData.email))
        (view as TextView).text = lines.joinToString("\n")
        metaData.name?.let { (activity as? Listener)?.onNameUpdated(it) }
    }

    companion object {
        private const val ARG_META_DATA = "ARG_META_DATA"
        private const val ARG_TAB = "ARG_TAB"

        fun newInstance(metaData: MetaData, tab: Tab): InfoTabFragment {
            val fragment = InfoTabFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(ARG_META_DATA, metaData)
                putSerializable(ARG_TAB, tab)
            }
            return fragment
        }
    }
}
