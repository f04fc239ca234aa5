/*
 * Lists the courses a coupon is limited to, under the eligible-courses title. load asks the
 * presenter for the coupon's courses and turns each one into a row: the name as title and the
 * price, fraction dropped, as description. A missing course list shows the empty message.
 */
package co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.CouponAssignedListActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryModel

/** The courses a coupon is limited to (from its details' assigned courses). */
class CouponSelectedCourses : CouponAssignedListActivity() {

    override val titleRes = R.string.eligible_courses

    override fun inject() = activityComponent.inject(this)

    override fun load(couponCode: String?) {
        presenter.fetchCouponCourses(couponCode) { response ->
            show(ArrayList(response.courseList?.courses.orEmpty().map { course ->
                CouponHistoryModel().apply { title = course.name; description = course.price.toInt().toString() }
            }))
        }
    }
}
