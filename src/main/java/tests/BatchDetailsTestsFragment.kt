package tests

import android.content.Intent
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.base.MessageTabFragment

/** A batch's tests tab; the tests come with the homework and tests area, so it shows its name. */
class BatchDetailsTestsFragment : MessageTabFragment(R.string.view_pager_batch_details_tests) {

    /** The batch screen that hosts the tab. */
    interface BatchDetailsTestsListener

    fun onAddTestClicked(source: String) {}

    fun updateBatch(batch: BatchList?) {}

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {}

    companion object {
        @JvmStatic
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?) = BatchDetailsTestsFragment()

        @JvmStatic
        fun newInstance(batchDetails: BatchList?, intentData: Intent?) = BatchDetailsTestsFragment()
    }
}
