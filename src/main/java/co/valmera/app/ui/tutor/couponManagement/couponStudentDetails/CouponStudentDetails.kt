/*
 * Lists the students a coupon is limited to, under the eligible-students title. load asks the
 * presenter for them and turns each student into a row of name and mobile number. Missing data or
 * students show the empty message.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentDetails

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.CouponAssignedListActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponHistoryModel

/** The students a private coupon is limited to (from its details' total students). */
class CouponStudentDetails : CouponAssignedListActivity() {

    override val titleRes = R.string.eligible_students

    override fun inject() = activityComponent.inject(this)

    override fun load(couponCode: String?) {
        presenter.fetchCouponStudents(couponCode) { response ->
            show(ArrayList(response.data?.students.orEmpty().map { student ->
                CouponHistoryModel().apply { title = student.name; description = student.mobile }
            }))
        }
    }
}
