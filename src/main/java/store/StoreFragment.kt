package store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** A home's store tab (courses for sale). The courses come with the courses area; until then the tab says so. */
class StoreFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setPadding(32, 32, 32, 32) }

    override fun setUpViews(view: View) {
        (view as TextView).setText(R.string.tutor_home_store_empty)
    }

    object SimpleFragmentFactory {
        /** query: the store's feed; tabId: the store tab to open; fromScreen: shown inside another screen. */
        @JvmStatic
        fun newInstance(query: String?, fromScreen: Boolean): StoreFragment = newInstance(query, null, fromScreen)

        @JvmStatic
        fun newInstance(query: String?, tabId: String?, fromScreen: Boolean): StoreFragment = StoreFragment().apply {
            arguments = Bundle().apply {
                putString("PARAM_QUERY", query)
                putString("PARAM_TAB_ID", tabId)
                putBoolean("PARAM_FROM_SCREEN", fromScreen)
            }
        }
    }
}
