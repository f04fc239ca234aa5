/*
 * Callbacks from the overview tab to its host activity: loaded data, amounts to pay, taps, coupon
 * and state details, and questions about the purchase.
 */
package courseoverview

import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The course page that hosts the overview tab (CourseOverviewFragment). */
interface CourseOverviewListener {
    fun onOverviewLoaded(data: GetOverviewModel.MetaData, overviewModel: GetOverviewModel.OverViewModel)
    /** The amount (paise) that Buy now pays. */
    fun onAmountLong(amount: Long)
    /**
     * CourseOverviewFragment's Buy tap passes "course" and false here.
     */
    fun onBuyNowClick(screen: String?, isInstallment: Boolean)
    /**
     * Receives a Long amount, the same value the fragment divides by 100 for display.
     */
    fun onInstallmentAmount(amount: Long)
    fun setSelectedState(states: GetOverviewModel.States?)
    fun setCouponDetails(id: Int, code: String?)
    fun setRedemptionId(k: String?)
    fun trackCourseEvent(eventName: String, applyCoupon: Boolean)
    fun isCoursePurchased(): Boolean
    fun isPurchasedViaInstallment(): Boolean
    fun isInstallmentAlertActive(): Boolean
    fun showInstallmentAlert()
    fun showStateSheet()
    fun onShareClicked(links: GetOverviewModel.SocialLinks?)
    fun openEditCourse()
    fun showPublishDialog()
}
