package homework

import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.MessageTabFragment

/** A batch's homework tab; the homework comes with the homework and tests area, so it shows its name. */
class AssignmentsFragment : MessageTabFragment(R.string.view_pager_batch_details_homework) {

    /** The batch screen that hosts the tab. */
    interface HomeworkListener

    fun refreshHomework() {}

    fun onFabClicked() {}

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {}

    companion object {
        @JvmStatic
        fun newInstance(batchCode: String?, batchName: String?, batchId: Int, ownerId: Int, coownerSettings: BatchCoownerSettings?) =
            AssignmentsFragment()

        @JvmStatic
        fun newInstance(batchCode: String?, batchName: String?, batchId: Int, assignmentId: Int, selectedUserType: Int?) =
            AssignmentsFragment()
    }
}
