/*
 * Receives a hybrid session student count and logs it. It then posts the active student number as
 * an ActiveStudentsEvent on the app's event bus. invoke only forwards the count to onStudentCount.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import livesession.AppComponentHolder
import helpers.AppLogger
import livesession.ActiveStudentsEvent

object StudentCountCallback : (HybridSessionStudentCount?) -> Unit {

    private const val TAG = "LiveSessionActivity"

    override fun invoke(count: HybridSessionStudentCount?) {
        onStudentCount(count)
    }

    private fun onStudentCount(count: HybridSessionStudentCount?) {
        // Logs "null" when the count is missing.
        AppLogger.d(TAG, "count: ${count?.data?.activeStudents.toString()}")
        // A null count ends here, so no event is sent.
        count?.apply {
            AppComponentHolder.getInstance().getEventBus().send(ActiveStudentsEvent(0, data.activeStudents))
        }
    }
}
