/*
 * Callbacks of the create test screen, which also serves as the listener of the assign, details
 * and intro steps it hosts. TestPresenter calls setSubjects, onBatchSettingsLoaded and
 * onTestCreated.
 */
package presenter

import assigntest.AssignTestFragment
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import mvp.BaseMvpView
import stepintro.StepIntroFragment
import testdetails.TestDetailsFragment

/** The create test screen: the steps' choices, the batch's settings and subjects, and the created test. */
interface TestView : BaseMvpView, AssignTestFragment.AssignTestListener, TestDetailsFragment.TestDetailsListener,
    StepIntroFragment.StepIntroListener {
    /**
     * These share their names with the create mode calls of PracticePaperListener: the practice
     * paper's marks, question count, files and upload.
     */
    fun setMinMarks(marks: Double)
    fun setPassMarks(marks: Double)
    fun setBatches(batches: ArrayList<BatchBaseModel>)
    fun setSubjects(subjects: ArrayList<NameId>)
    fun setNumberOfQuestions(questions: Int)
    fun setAttachments(attachments: ArrayList<Attachment>)
    fun setSelectedChapter(chapter: Selectable?)
    fun setNameIds(nameIds: ArrayList<NameId>?)
    fun setChapterTopics(topics: ArrayList<Topic>?)
    fun setTopics(topics: ArrayList<Topic>?)
    fun setSelectedTopic(topic: Selectable?)
    fun setTopicQuery(query: String?)
    /**
     * TestPresenter always passes null sharing data.
     */
    fun onTestCreated(test: TestBaseModel, shareabilityAppData: AppSharingData?)
    fun onTestTimeSelected(test: TestBaseModel)
    fun uploadFilesAndContinue()
    fun onTestChapterChanged(test: TestBaseModel)
    /**
     * Settings from TestPresenter hold only the batch owner and an empty co-owner list.
     */
    fun onBatchSettingsLoaded(batchSettings: BatchSettingsModel.BatchSettings)
    fun openCmsWebview(cmsUrl: String, testType: Int, editRequired: Int)
}
