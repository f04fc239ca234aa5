package co.valmera.app.ui.tutor.home.batcheslist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/**
 * The tutor home's batches tab, opened on a batch (from a notification) when a batch code is
 * given. The batch list comes with the batches area; until then the tab says so.
 */
class DynamicFragment : BaseFragment() {

    /** The home, as the batches tab sees it. */
    interface DynamicFragmentListener {
        /** A batch changed: every tab of the home reloads. */
        fun refreshFragments()
    }

    private var textView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setPadding(32, 32, 32, 32) }

    override fun setUpViews(view: View) {
        textView = view as TextView
        refreshBatches()
    }

    override fun loadData() {
        refreshBatches()
        setDataLoaded(true)
    }

    fun refreshBatches() {
        val code = arguments?.getString(PARAM_BATCH_CODE)
        textView?.text = if (code.isNullOrEmpty()) getString(R.string.tutor_home_batches_empty)
        else getString(R.string.tutor_home_batches_opened, code)
    }

    /** The add button: adding batches comes with the batches area. */
    fun onAddBatchClicked() {
        showToast(getString(R.string.tutor_home_add_batch_unavailable))
    }

    object DynamicFactory {
        @JvmStatic
        fun newInstance(batchCode: String?, screenName: String?): DynamicFragment = DynamicFragment().apply {
            arguments = Bundle().apply {
                putString(PARAM_BATCH_CODE, batchCode)
                putString(PARAM_SCREEN_NAME, screenName)
            }
        }
    }

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
        const val PARAM_SCREEN_NAME = "PARAM_SCREEN_NAME"
    }
}
