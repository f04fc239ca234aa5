package paymenttab

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.EmptyProfileTabFragment
import co.valmera.app.ui.common.userprofile.EmptyProfileTabFragment.Companion.withProfile

/** A profile's payments tab: the student's fees (none are listed yet; the fees area brings them). */
class PaymentTabFragment : EmptyProfileTabFragment() {

    companion object {
        fun newInstance(metaData: MetaData, tab: Tab): PaymentTabFragment = PaymentTabFragment().withProfile(metaData, tab)
    }
}
