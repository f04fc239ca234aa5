package attendance

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.MessageTabFragment

/** A batch's attendance tab; it has no data of its own yet, so it shows its name. */
class AttendanceFragment : MessageTabFragment(R.string.tab_name_attendance) {

    /** The batch screen that hosts the tab. */
    interface AttendanceListener {
        fun refreshOverview()
    }

    var attendanceListener: AttendanceListener? = null

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings) {}

    /** Whether the tab is the batch screen's selected page. */
    fun setTabSelected(selected: Boolean) {}

    companion object {
        /** The tab's name in notifications and deeplinks (PARAM_TAB_NAME). */
        const val TAB_NAME = "AttendanceFragment"
        const val TAG = TAB_NAME

        @JvmStatic
        fun newInstance(coownerSettings: BatchCoownerSettings) = AttendanceFragment()

        @JvmStatic
        fun newInstance(batchCode: String?, batchId: Int, isDetailedAttendence: Boolean?) =
            AttendanceFragment().apply { arguments = Bundle().apply { putString("ARG_BATCH_CODE", batchCode) } }
    }
}
