package assignmenttab

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.EmptyProfileTabFragment
import co.valmera.app.ui.common.userprofile.EmptyProfileTabFragment.Companion.withProfile

/** A profile's assignments tab: the student's homework (none is listed yet; the homework area brings it). */
class AssignmentTabFragment : EmptyProfileTabFragment() {

    companion object {
        fun newInstance(metaData: MetaData, tab: Tab): AssignmentTabFragment = AssignmentTabFragment().withProfile(metaData, tab)
    }
}
