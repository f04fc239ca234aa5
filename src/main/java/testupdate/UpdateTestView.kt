package testupdate

import assigntest.AssignTestFragment
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import mvp.BasePresenter2
import practice.PracticePaperFragment
import stepintro.StepIntroFragment
import testdetails.TestDetailsFragment

/** The update test screen: the changed times (or practice paper) and the saved result. */
interface UpdateTestView : BasePresenter2, AssignTestFragment.AssignTestListener, TestDetailsFragment.TestDetailsListener,
    PracticePaperFragment.PracticePaperListener, StepIntroFragment.StepIntroListener {
    fun returnTestTime(testTimes: String?)
    fun openCmsUrl(cmsUrl: String)
    fun setTotalQuestions(totalQuestions: Int)
    fun setAttachments(attachments: ArrayList<Attachment>)
    fun setCorrectMarks(correctMarks: Double)
    fun setIncorrectMarks(incorrectMarks: Double)
    fun setPartialMarks(partialMarks: Double)
    fun onSaveClicked()
    fun onBatchesLoaded(batches: ArrayList<BatchBaseModel>)
    fun onBatchLoaded(batch: BatchBaseModel)
    fun onStudentCountLoaded(boardBatchId: Int)
}
