/*
 * The update test screen's contract: its own result callbacks plus the listener interfaces of the
 * step fragments it hosts, so the screen itself serves as each step's listener.
 */
package testupdate

import assigntest.AssignTestFragment
import co.valmera.app.data.model.base.BatchBaseModel
import mvp.BaseMvpView
import practice.PracticePaperFragment
import stepintro.StepIntroFragment
import testdetails.TestDetailsFragment

/** The update test screen: the changed times (or practice paper, PracticePaperListener) and the saved result. */
interface UpdateTestView : BaseMvpView, AssignTestFragment.AssignTestListener, TestDetailsFragment.TestDetailsListener,
    PracticePaperFragment.PracticePaperListener, StepIntroFragment.StepIntroListener {
    fun returnTestTime(testTimes: String?)
    fun openCmsUrl(cmsUrl: String)
    fun setPartialMarks(partialMarks: Double)
    fun onBatchesLoaded(batches: ArrayList<BatchBaseModel>)
    fun onBatchLoaded(batch: BatchBaseModel)
    fun onStudentCountLoaded(boardBatchId: Int)
}
