package attendance

import co.valmera.app.R
import co.valmera.app.ui.base.MessageTabFragment

/** A batch's attendance tab; it has no data of its own yet, so it shows its name. */
class AttendanceFragment : MessageTabFragment(R.string.tab_name_attendance) {

    companion object {
        /** The tab's name in notifications and deeplinks (PARAM_TAB_NAME). */
        const val TAB_NAME = "AttendanceFragment"
    }
}
