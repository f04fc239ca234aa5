package resources

import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.ui.base.MessageTabFragment

/** A batch's videos tab; the videos come with the courses area, so it shows its name. */
class BatchResourcesFragment : MessageTabFragment(R.string.view_pager_batch_details_resources) {

    /** The batch screen that hosts the tab. */
    interface BatchResourcesListener

    fun onFabClicked() {}

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {}

    companion object {
        @JvmStatic
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?, isOnlineCourse: Boolean, courseId: Int) =
            BatchResourcesFragment()
    }
}
