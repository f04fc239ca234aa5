package coursetab

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.EmptyProfileTabFragment
import co.valmera.app.ui.common.userprofile.EmptyProfileTabFragment.Companion.withProfile

/** A profile's courses tab: the user's courses (none are listed yet; the courses area brings them). */
class CourseTabFragment : EmptyProfileTabFragment() {

    companion object {
        fun newInstance(metaData: MetaData, tab: Tab): CourseTabFragment = CourseTabFragment().withProfile(metaData, tab)
    }
}
