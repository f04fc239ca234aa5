package batchdetails

import co.valmera.app.R
import co.valmera.app.ui.base.MessageTabFragment

/** A batch's details tab; it has no data of its own yet, so it shows its name. */
class BatchDetailsFragment : MessageTabFragment(R.string.tab_name_batch_details) {

    /** The host of the batch details tab. */
    interface BatchDetailsListener
}
