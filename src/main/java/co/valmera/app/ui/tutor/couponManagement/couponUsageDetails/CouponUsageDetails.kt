package co.valmera.app.ui.tutor.couponManagement.couponUsageDetails

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.CouponAssignedListActivity

/** A coupon's uses till date: who used it, on what order, when (from its details' usage till date). */
class CouponUsageDetails : CouponAssignedListActivity() {

    override val titleRes = R.string.coupon_usage

    override fun inject() = activityComponent.inject(this)

    override fun load(couponCode: String?) {
        presenter.fetchCouponUsage(couponCode)
    }
}
