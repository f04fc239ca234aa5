/*
 * These are the callbacks RecommendBundleCoursePresenter makes: the buyer's state, the bundle, the
 * coupons, the updated price once the order is created, and closing after the payment is verified.
 */
package recommendbundle

import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import mvp.BaseMvpView

/** The recommended bundle screen (RecommendBundleCourseActivity). */
interface RecommendBundleCourseView : BaseMvpView {
    fun onStateFetched(states: GetOverviewModel.States?)
    fun onBundleLoaded(bundleDataModel: BaseBundleModel)
    fun onCouponsLoaded(model: CourseCouponsModel?)
    fun onPriceUpdated()
    fun onOrderCreated(orderId: String, response: String)
    fun closeWithResult()
}
