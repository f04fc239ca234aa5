package live

import co.valmera.app.R
import co.valmera.app.ui.base.MessageTabFragment

/** A batch's live classes tab; live classes come with their own area, so it shows its name. */
class LiveFragment : MessageTabFragment(R.string.view_pager_batch_details_live) {

    /** The batch screen that hosts the tab. */
    interface LiveListener

    fun refreshData() {}

    companion object {
        @JvmStatic
        fun newInstance(batchId: Int, entityType: Int, batchName: String? = null, hasStudentPermission: Boolean = false, studentsCount: Int? = null) =
            LiveFragment()
    }
}
