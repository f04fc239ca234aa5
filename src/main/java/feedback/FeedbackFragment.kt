package feedback

import co.valmera.app.R
import co.valmera.app.ui.base.MessageTabFragment

/** The class feedback tab; it has no data of its own yet, so it shows its name. */
class FeedbackFragment : MessageTabFragment(R.string.tab_name_feedback) {

    /** The host of the feedback tab. */
    interface FeedbackListener
}
