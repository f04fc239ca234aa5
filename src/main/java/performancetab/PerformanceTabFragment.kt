package performancetab

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.EmptyProfileTabFragment
import co.valmera.app.ui.common.userprofile.EmptyProfileTabFragment.Companion.withProfile

/** A profile's performance tab: the student's test results (none are listed yet; the tests area brings them). */
class PerformanceTabFragment : EmptyProfileTabFragment() {

    companion object {
        fun newInstance(metaData: MetaData, tab: Tab): PerformanceTabFragment = PerformanceTabFragment().withProfile(metaData, tab)
    }
}
