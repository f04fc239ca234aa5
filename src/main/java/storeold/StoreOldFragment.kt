package storeold

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** The older store tab of a home. The courses come with the courses area; until then the tab says so. */
class StoreOldFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setPadding(32, 32, 32, 32) }

    override fun setUpViews(view: View) {
        (view as TextView).setText(R.string.tutor_home_store_empty)
    }

    object StoreFactory {
        /** tabId: the store tab to open. */
        @JvmStatic
        fun newInstance(tabId: String): StoreOldFragment = StoreOldFragment().apply {
            arguments = Bundle().apply { putString("PARAM_TAB_ID", tabId) }
        }
    }
}
