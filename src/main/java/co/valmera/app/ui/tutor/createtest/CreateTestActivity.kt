/*
 * Runs a step-by-step screen flow for assigning a test to a batch. It swaps one fragment at a time
 * into R.id.frame_layout and keeps the shown step's tag in currentStep. The step fragments and the
 * presenter report back through the overridden listener and view methods. Those methods store each
 * choice in a field or in the shared TestBaseModel, then open the next screen. Back navigation
 * reads currentStep and rebuilds the previous screen from the stored fields. The options menu
 * shows a step counter based on test type, currentStep and the define-test setting. The flow ends
 * in finishWithTest, which logs analytics and returns the test to the caller with RESULT_OK.
 */
package co.valmera.app.ui.tutor.createtest

import analytics.Analytics
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import assigntest.AssignTestFragment
import chapter.ChapterFragment
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.Selectable
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.freeresources.freetest.addtests.FreeTestFragmentFactory
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.createbatch.batchupdate.UpdateBatchActivity
import databinding.ActivityCreateTestBinding
import dialogs.ConfirmDialog
import extensions.isValidString
import practice.PracticePaperFragment
import presenter.TestPresenter
import presenter.TestView
import stepintro.StepIntroFragment
import subject.SubjectSelectionFragment
import testdetails.TestDetailsFragment
import topic.TopicSelectionFragment
import upload.AttachmentUploadDialog
import constants.AppConstants
import utils.InfoValueChecks
import utils.FileUtils
import java.io.File
import java.util.Calendar
import javax.inject.Inject

/**
 * Acts as the presenter's TestView and as the listener for every step fragment, so each step's
 * result comes back here and this activity alone chooses which screen follows.
 */
class CreateTestActivity: BaseActivity(), TestView,
    AssignTestFragment.AssignTestListener,
    ChapterFragment.ChapterListener,
    TopicSelectionFragment.TopicSelectionListener,
    TestDetailsFragment.TestDetailsListener,
    PracticePaperFragment.PracticePaperListener,
    FreeTestFragmentFactory.FreeTestListener,
    StepIntroFragment.StepIntroListener {

    /**
     * Injected in attachPresenter, which onCreate runs only when the intent carries a batch. Any
     * presenter use before that point throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: TestPresenter<TestView>

    /**
     * Each show method begins a new transaction and stores it here. A committed transaction is not
     * used again.
     */
    private var fragmentTransaction: FragmentTransaction? = null
    private var toolbar: Toolbar? = null
    /**
     * Read from the "param_batch_details" intent extra. onCreate finishes the activity when that
     * extra is missing. After a batch update returns, only its batchCode is changed here.
     */
    private var batch: BatchBaseModel? = null
    /**
     * The model being built through the steps. onTestLoaded, onTestTimeSelected and
     * onTestChapterChanged replace the whole reference, so earlier values survive only if the
     * fragment's copy still carries them.
     */
    private var test: TestBaseModel? = null
    private var selectedBatch: BatchBaseModel? = null
    /**
     * Chapter list handed to ChapterFragment. It is cleared when a different subject is chosen, so
     * chapters from the old subject are not shown.
     */
    private var nameIds: ArrayList<NameId>? = null
    /**
     * Its size picks the route. One subject skips the subject screen, two or more show it, and
     * none leads to the missing-info dialog. The menu counters also read it.
     */
    private var subjects: ArrayList<NameId> = arrayListOf()
    private var selectedSubject: Selectable? = null
    /**
     * Starts false. Only onBatchSettingsLoaded sets it true, and nothing resets it. It decides
     * whether the missing-info dialog can send the user to edit the batch.
     */
    private var canEditBatch: Boolean = false
    private var attachments: ArrayList<Attachment>? = null
    /**
     * minMarks, passMarks and numberOfQuestions stay null until the practice paper screen reports
     * them. submitAttachmentsWithMarks does nothing while any of them is null.
     */
    private var minMarks: Double? = null
    private var maxMarks: Double =0.0
    private var passMarks: Double? = null
    private var numberOfQuestions: Int? = null

    private var batches: ArrayList<BatchBaseModel>? = null
    /**
     * Tag of the screen last shown. It is a fragment TAG or the literal
     * "PracticeTestQuestionPaperFragment". navigateBack, both menu methods and the attachment
     * upload paths branch on it.
     */
    private var currentStep: String? = null
    /**
     * Copied into the test only for CLP_CMS and TB_CMS online tests in submitTest.
     */
    private var numberOfAttempts = 1L
    /**
     * dateCalendar and timeCalendar are merged for offline and non-CMS tests. The start, end and
     * result calendars below serve CMS online tests. All five are passed back into
     * TestDetailsFragment, so reopening it shows earlier picks.
     */
    private var dateCalendar: Calendar? = null
    private var timeCalendar: Calendar? = null
    private var startTimeCalendar: Calendar? = null
    private var endTimeCalendar: Calendar? = null
    private var resultTimeCalendar: Calendar? = null
    private lateinit var binding : ActivityCreateTestBinding

    /**
     * Injection must happen before attachView and before any presenter call in initViews.
     */
    private fun attachPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * Builds a fresh test from the current user and the intent's batch, opens the assign step,
     * then asks the presenter for batch settings and batch details.
     */
    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)

        test = TestBaseModel()
        test?.userId = presenter.getUserId()
        test?.tutorName = presenter.getTutorName()
        test?.batchCode = batch?.batchCode
        test?.batchName = batch?.name
        test?.subjectName = batch?.subjectName
        batch?.let {
            test?.subjectId = it.subjectId
            test?.batchId = it.batchId
            // Runs before showAssignFragment, so the assign screen gets this batch as the
            // preselected one.
            setSelectedBatch(it)
        }

        setToolbarTitle(getString(R.string.assign_test))
        // newInstance reads test, batches and selectedBatch as they are now. batches is still null
        // here unless setBatches ran earlier.
        showAssignFragment()

        presenter.loadBatchSettings(batch?.batchCode)
        batch?.let { presenter.loadBatchDetails(it.batchId, it.courseId) }
    }

    /**
     * Only records the type. The next screen is chosen later, in onTestLoaded.
     */
    override fun setTestType(type: Int) {
        test?.testType = type
        setToolbarTitle(getString(R.string.assign_test))
    }

    override fun setMaxMarks(marks: Double) {
        maxMarks = marks
    }

    override fun setMinMarks(marks: Double) {
        minMarks = marks
    }

    override fun setPassMarks(marks: Double) {
        passMarks = marks
    }

    override fun setBatches(batches: java.util.ArrayList<BatchBaseModel>) {
        this.batches = batches
    }

    /**
     * Fills the existing list instead of replacing it. invalidateOptionsMenu then makes
     * onPrepareOptionsMenu recompute the counter, which depends on the subject count.
     */
    override fun setSubjects(subjects: ArrayList<NameId>) {
        this.subjects.clear()
        this.subjects.addAll(subjects)
        invalidateOptionsMenu()
    }

    override fun setNumberOfQuestions(questions: Int) {
        this.numberOfQuestions = questions
    }

    override fun setNumberOfAttempts(attempts: Long) {
        this.numberOfAttempts = attempts
    }

    override fun setAttachments(attachments: java.util.ArrayList<Attachment>) {
        this.attachments = attachments
    }

    override fun setSelectedBatch(batch: BatchBaseModel) {
        selectedBatch = batch
    }

    override fun setSelectedChapter(chapter: Selectable?) {
        selectedChapter = chapter
    }

    override fun setNameIds(nameIds: java.util.ArrayList<NameId>?) {
        this.nameIds = nameIds
    }

    override fun setChapterTopics(topics: java.util.ArrayList<Topic>?) {
        this.chapterTopics = topics
    }

    override fun setTopics(topics: java.util.ArrayList<Topic>?) {
        this.topics = topics
    }

    override fun setSelectedTopic(topic: Selectable?) {
        this.selectedTopic = topic
    }

    override fun setTopicQuery(query: String?) {
        this.topicQuery = query
    }

    override fun setSendSms(sendSms: Boolean) {
        test?.sendSMS = sendSms
    }

    override fun setDateCalendar(calendar: Calendar) {
        dateCalendar = calendar
    }

    override fun setTimeCalendar(calendar: Calendar) {
        timeCalendar = calendar
    }

    override fun setStartTimeCalendar(calendar: Calendar) {
        startTimeCalendar = calendar
    }

    override fun setEndTimeCalendar(calendar: Calendar) {
        endTimeCalendar = calendar
    }

    override fun setResultTimeCalendar(calendar: Calendar) {
        resultTimeCalendar = calendar
    }

    override fun setResultSms(resultSms: Boolean) {
        // The Boolean is stored as 1 for true and 0 for false.
        if(resultSms) test?.resultSMS = 1 else test?.resultSMS = 0
    }


    override fun setResultCheck(resultCheck: Int) {
        test?.resultCheck = resultCheck
    }

    /**
     * Chooses the step after the assign screen. For example, a test that is neither offline nor
     * practice with exactly one subject picks that subject and opens chapters. With three subjects
     * it opens subject selection. With none it shows the missing-info dialog, or an access error
     * if canEditBatch is false.
     */
    override fun onTestLoaded(test: TestBaseModel) {
        this.test = test

        if (test.testType == AppConstants.TestType.Offline.value) {
            setToolbarTitle(getString(R.string.select_test_time))
            showTestDetailsFragment()
        } else if (test.testType == AppConstants.TestType.Practice.value) {
            setToolbarTitle(getString(R.string.upload_que_paper))
            showPracticePaperFragment()
        } else {
            // When the organization's buildType is 6, subject and chapter selection are skipped
            // and the free test list for the test's batch opens instead.
            if (presenter.getOrganizationDetails() != null &&
                presenter.getOrganizationDetails()?.buildType == 6
            ) {
                openFreeTestFragment(FreeTestFragmentFactory.mainTag, null, test.batchId)
                setToolbarTitle(getString(R.string.select_test))
                return
            }

            if (subjects.size > 0) {
                if (subjects.size == 1) {
                    val subject = subjects[0]
                    selectedSubject = subject
                    test.subjectId = subject.itemId.toInt()
                    test.subjectName = subject.itemName

                    val chaptersLoaded =
                        this.test != null && this.test?.subjectId == subject.itemId.toInt()
                    if (!chaptersLoaded) {
                        selectedChapter = null
                        nameIds = null
                    }

                    setToolbarTitle(getString(R.string.select_chapter))
                    showChapterFragment()
                } else {
                    setToolbarTitle(getString(R.string.select_subject))
                    showSubjectFragment()
                }
            } else {
                // The positive button opens UpdateBatchActivity with request code 9432.
                // onActivityResult handles its result and reloads batch details.
                val dialog = ConfirmDialog(
                    this, 4, R.drawable.ic_delete_dialog,
                    getString(R.string.missing_info),
                    getString(R.string.we_require_details_regarding_what_subjects),
                    getString(R.string.add_batch_details),
                    object : ConfirmDialog.ConfirmDialogListener {
                        override fun onPositive(type: Int) {
                            val intent = Intent(this@CreateTestActivity, UpdateBatchActivity::class.java)
                            intent.putExtra("param_batch_details", batch)
                            intent.putExtra("OPEN_FROM_SETTINGS", false)
                            startActivityForResult(intent, 9432)
                        }

                        override fun onNegative(type: Int) {

                        }
                    }, true, getString(R.string.cancel), true
                )

                // canEditBatch is set from batch settings that initViews requested. If they have
                // not loaded yet, the user sees the access error even when they could edit.
                if (canEditBatch) {
                    dialog.show()
                } else {
                    showMessageRes(R.string.faculty_access_error)
                }
            }
        }
    }

    /**
     * Chapter and topic choices. Callbacks set them, onTestChapterChanged clears the topic values,
     * and the show methods hand them back to their fragments.
     */
    private var selectedChapter: Selectable? = null
    private var chapterTopics: ArrayList<Topic>? = null
    private var topics: ArrayList<Topic>? = null
    private var selectedTopic: Selectable? = null
    private var topicQuery: String? = null

    /**
     * Every show method replaces the frame, adds a back-stack entry under its tag and sets
     * currentStep. Going back is done by navigateBack, which rebuilds screens instead of popping
     * these entries.
     */
    private fun showAssignFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = AssignTestFragment.newInstance(test, batches, selectedBatch, false, -1)
        fragmentTransaction?.replace(R.id.frame_layout, fragment, AssignTestFragment.TAG)
            ?.addToBackStack(AssignTestFragment.TAG)
        fragmentTransaction?.commit()
        currentStep = AssignTestFragment.TAG
    }

    /**
     * Uses the literal tag "PracticeTestQuestionPaperFragment". onActivityResult, navigateBack,
     * countUploadedAndNotify and the upload methods compare against the same string, so all of
     * them must change together.
     */
    private fun showPracticePaperFragment() {
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.frame_layout,
                PracticePaperFragment.newInstance(batch),
                "PracticeTestQuestionPaperFragment"
            )
            .addToBackStack("PracticeTestQuestionPaperFragment")
            .commit()

        currentStep = "PracticeTestQuestionPaperFragment"
    }

    /**
     * Opened only from submitTest, for offline tests when define-test is enabled.
     */
    private fun showDefineTestFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction?.replace(
            R.id.frame_layout,
            StepIntroFragment.newInstance(),
            StepIntroFragment.TAG
        )?.addToBackStack(StepIntroFragment.TAG)
        fragmentTransaction?.commit()
        currentStep = StepIntroFragment.TAG
    }

    private fun showTestDetailsFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = TestDetailsFragment.newInstance(batch, test, dateCalendar, timeCalendar, startTimeCalendar,endTimeCalendar, resultTimeCalendar, false)
        fragmentTransaction?.replace(R.id.frame_layout, fragment, TestDetailsFragment.TAG)
            ?.addToBackStack(TestDetailsFragment.TAG)
        fragmentTransaction?.commit()
        currentStep = TestDetailsFragment.TAG
    }

    /**
     * isNewApp is true only when buildType equals 6. A missing organization or buildType falls
     * back to 1, which gives false.
     */
    private fun openFreeTestFragment(tag: String, folderId: String?, batchId: Int?) {
        val isNewApp =
            presenter.getOrganizationDetails()?.buildType ?: 1 == 6

        // The main list is built with a null folder. The sub list gets the folder id passed in
        // from onTestFolderSelected.
        if(tag == FreeTestFragmentFactory.mainTag)
        {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.frame_layout,
                    FreeTestFragmentFactory.createFragment(null, batchId, isNewApp),
                    tag
                )
                .addToBackStack(tag)
                .commit()
        }
        else{
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.frame_layout,
                    FreeTestFragmentFactory.createFragment(folderId, batchId, isNewApp),
                    tag
                )
                .addToBackStack(tag)
                .commit()
        }
        currentStep = tag
    }


    private fun showChapterFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = ChapterFragment.newInstance(test, nameIds, selectedChapter)
        fragmentTransaction?.replace(R.id.frame_layout, fragment, ChapterFragment.TAG)
            ?.addToBackStack(ChapterFragment.TAG)
        fragmentTransaction?.commit()
        currentStep = ChapterFragment.TAG
    }

    /**
     * Choosing Done with no subject shows a toast and stays on this step. A valid choice updates
     * the test and moves to chapters.
     */
    private fun showSubjectFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = SubjectSelectionFragment.newInstance(subjects, false, true)
        fragment.setOnDoneListener {
            val subject = fragment.getSelectedSubject()

            if (subject != null) {
                // Compared before the test takes the new subject, so an earlier chapter choice and
                // chapter list survive only when the same subject is picked again.
                val chaptersLoaded = test != null && test?.subjectId == subject.itemId.toInt()
                selectedSubject = subject
                test?.subjectId = subject.itemId.toInt()
                test?.subjectName = subject.itemName

                if (!chaptersLoaded) {
                    selectedChapter = null
                    nameIds = null
                }

                setToolbarTitle(getString(R.string.select_chapter))
                showChapterFragment()
            } else {
                showToastRes(R.string.please_select_subject)
            }
        }

        // Restores the previous subject selection when navigating back to this step
        supportFragmentManager.addOnBackStackChangedListener {
            if (currentStep == SubjectSelectionFragment.TAG) {
                selectedSubject?.let { fragment.setSelectedSubject(it) }
            }
        }

        fragmentTransaction?.replace(R.id.frame_layout, fragment, SubjectSelectionFragment.TAG)
            ?.addToBackStack(SubjectSelectionFragment.TAG)
        fragmentTransaction?.commit()
        currentStep = SubjectSelectionFragment.TAG
    }

    /**
     * Passes the cached topic data. After onTestChapterChanged sees a different chapter, these
     * values are null and the fragment starts empty.
     */
    private fun showTopicFragment() {
        fragmentTransaction = supportFragmentManager.beginTransaction()

        val fragment = TopicSelectionFragment.newInstance(
            test,
            chapterTopics,
            topics,
            selectedTopic,
            topicQuery
        )
        fragmentTransaction?.replace(R.id.frame_layout, fragment, TopicSelectionFragment.TAG)
            ?.addToBackStack(TopicSelectionFragment.TAG)
        fragmentTransaction?.commit()
        currentStep = TopicSelectionFragment.TAG
    }

    /**
     * Called on every step change. It sets the toolbar again as the support action bar, with the
     * back arrow and the up button enabled.
     */
    private fun setToolbarTitle(title: String) {
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Every result is first passed to the practice paper fragment if it exists, whatever the
     * request code. The two checks below then handle the batch update and the CMS webview results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        supportFragmentManager.findFragmentByTag("PracticeTestQuestionPaperFragment")?.onActivityResult(requestCode,resultCode,data)

        // Request code 9432 is the batch update launched from the missing-info dialog, and 12311
        // is the result code checked for it. The returned batchCode is copied only if it passes
        // isValidString. Batch details are reloaded in either case.
        if(requestCode == 9432
                && resultCode == 12311) {
            data?.let {
                val batch = it.getParcelableExtra<BatchBaseModel>("param_batch_details")
                if(batch != null && batch.batchCode.isValidString()) {
                    this.batch?.batchCode = batch.batchCode
                    test?.batchCode = batch.batchCode
                }
            }

            this.batch?.let { presenter.loadBatchDetails(it.batchId, it.courseId) }
        }

        // Request code 101 is the CMS webview opened by openCmsWebview. When it reports the test
        // listing state, the flow finishes with the current test and no sharing data.
        if (requestCode == 101
            && data?.getStringExtra("PARAM_TEST_STATE")
            == AppConstants.TestScreenState.TEST_LISTING_SCREEN.value
        ) {
            this.test?.let { finishWithTest(it, null) }
        }
    }

    /**
     * super is not called, so the system back press never pops fragments directly. It only leaves
     * the activity through navigateBack at the assign step.
     */
    override fun onBackPressed() {
        navigateBack()
    }

    /**
     * Maps each step to the one before it and rebuilds that screen. For example, from topics it
     * goes to chapters. From chapters it goes to subjects when more than one subject exists,
     * otherwise to assign. From the free test sub list it goes to the main list.
     */
    private fun navigateBack() {
        if (currentStep == AssignTestFragment.TAG) {
            finish()
        } else if (currentStep == StepIntroFragment.TAG) {
            showTestDetailsFragment()
            currentStep = TestDetailsFragment.TAG
            setToolbarTitle(getString(R.string.select_start_end_time))
        } else if(currentStep == FreeTestFragmentFactory.subTag){
            openFreeTestFragment(FreeTestFragmentFactory.mainTag,null,test?.batchId)
            currentStep = FreeTestFragmentFactory.mainTag
            setToolbarTitle(getString(R.string.select_test))
        }
        else if (currentStep == TestDetailsFragment.TAG) {
            // Offline tests go straight from assign to details, so back returns to assign.
            if(test != null && test?.testType == AppConstants.TestType.Offline.value) {
                showAssignFragment()
                currentStep = AssignTestFragment.TAG
                setToolbarTitle(getString(R.string.assign_test))
                return
            }

            // With buildType 6, online tests reach details from the free test list, so back
            // returns to that list instead of the topic screen.
            if (presenter.getOrganizationDetails() != null &&
                presenter.getOrganizationDetails()?.buildType == 6
            ) {
                if(test?.testType == AppConstants.TestType.Online.value){
                    openFreeTestFragment(FreeTestFragmentFactory.mainTag,null,test?.batchId)
                    currentStep = FreeTestFragmentFactory.mainTag
                    setToolbarTitle(getString(R.string.select_test))
                    return
                }
            }


            showTopicFragment()
            currentStep = TopicSelectionFragment.TAG
            setToolbarTitle(getString(R.string.select_topic))
        } else if (currentStep == TopicSelectionFragment.TAG) {
            showChapterFragment()
            currentStep = ChapterFragment.TAG
            setToolbarTitle(getString(R.string.select_chapter))
        } else if (currentStep == ChapterFragment.TAG || currentStep == SubjectSelectionFragment.TAG) {
            // A single subject was chosen automatically and its screen skipped, so back from
            // chapters then goes to assign.
            if(currentStep == ChapterFragment.TAG && subjects.size > 1){
                setToolbarTitle(getString(R.string.select_subject))
                currentStep = SubjectSelectionFragment.TAG
                showSubjectFragment()
            } else {
                showAssignFragment()
                currentStep = AssignTestFragment.TAG
                setToolbarTitle(getString(R.string.assign_test))
            }
        } else if (currentStep == "PracticeTestQuestionPaperFragment") {
            showAssignFragment()
            currentStep = AssignTestFragment.TAG
            setToolbarTitle(getString(R.string.assign_test))
        } else if (currentStep == FreeTestFragmentFactory.mainTag) {
            showAssignFragment()
            currentStep = AssignTestFragment.TAG
            setToolbarTitle(getString(R.string.assign_test))
        }
    }

    /**
     * Without a batch extra, the presenter is never attached. The activity shows an error toast
     * and finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateTestBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (intent != null && intent.getParcelableExtra<BatchBaseModel>("param_batch_details") != null) {
            batch = intent.getParcelableExtra("param_batch_details")
            attachPresenter()
            initViews()
        } else {
            showToastRes(R.string.error_creating_test)
            finish()
        }
    }

    /**
     * Sets the step label on the single menu item. For example, an offline test on the details
     * screen reads step_2_3 with define-test enabled and step_2_2 without it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val optionMenu = menu.findItem(R.id.option_1)
        var step = ""

        val testType = test?.testType
        val defineTest = presenter.isDefineTestEnabled()

        if (testType == AppConstants.TestType.Offline.value) {
            step = if (currentStep == AssignTestFragment.TAG) {
                if (defineTest) getString(R.string.step_1_to_3) else getString(R.string.step_1_2)
            } else if (currentStep == TestDetailsFragment.TAG) {
                if (defineTest) getString(R.string.step_2_3) else getString(R.string.step_2_2)
            } else if(currentStep == StepIntroFragment.TAG) {
                getString(R.string.step_3_3)
            } else {
                getString(R.string.step_2_2)
            }
        } else if (testType == AppConstants.TestType.Practice.value) {
            step = if (currentStep == AssignTestFragment.TAG) getString(R.string.step_1_4)
            else getString(R.string.step_2_4)
        } else {
            // Online tests with define-test count three steps: assign, free test list, details.
            // They return before the subject-count logic below.
            if (defineTest && testType == AppConstants.TestType.Online.value) {
                step = if (currentStep == FreeTestFragmentFactory.mainTag ||
                    currentStep == FreeTestFragmentFactory.subTag)
                    getString(R.string.step_2_3)
                else if (currentStep == TestDetailsFragment.TAG)
                    getString(R.string.step_3_3)
                else
                    getString(R.string.step_1_to_3)
                optionMenu.title = step
                return true
            }

            // One subject gives four steps, because the subject screen is skipped. Two or more
            // subjects give five steps for online tests and an empty label for other types.
            step = if (subjects.size == 1) {
                if (currentStep == AssignTestFragment.TAG) getString(R.string.step_1_4)
                else if (currentStep == ChapterFragment.TAG) getString(R.string.step_2_4)
                else if (currentStep == TopicSelectionFragment.TAG) getString(R.string.step_3_4)
                else if (currentStep == TestDetailsFragment.TAG) getString(R.string.step_4_4)
                else ""
            } else {
                if (testType == AppConstants.TestType.Online.value) {
                    if (currentStep == AssignTestFragment.TAG) getString(R.string.step_1_5)
                    else if (currentStep == SubjectSelectionFragment.TAG) getString(R.string.step_2_5)
                    else if (currentStep == ChapterFragment.TAG) getString(R.string.step_3_5)
                    else if (currentStep == TopicSelectionFragment.TAG) getString(R.string.step_4_5)
                    else if (currentStep == TestDetailsFragment.TAG) getString(R.string.step_5_5)
                    else ""
                } else {
                    ""
                }
            }
        }

        optionMenu.title = step
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            navigateBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs again after each invalidateOptionsMenu. Unlike onCreateOptionsMenu, online tests
     * without define-test here always use the five-step labels whatever the subject count, and any
     * other type leaves the label empty.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        var step = ""

        val optionMenu = menu.findItem(R.id.option_1)
        val testType = test?.testType
        val defineTest = presenter.isDefineTestEnabled()

        if (testType == AppConstants.TestType.Offline.value) {
            step = if (currentStep == AssignTestFragment.TAG) {
                if (defineTest) getString(R.string.step_1_to_3) else getString(R.string.step_1_2)
            } else if (currentStep == TestDetailsFragment.TAG) {
                if (defineTest) getString(R.string.step_2_3) else getString(R.string.step_2_2)
            } else if(currentStep == StepIntroFragment.TAG) {
                getString(R.string.step_3_3)
            } else {
                getString(R.string.step_2_2)
            }
        } else if (testType == AppConstants.TestType.Online.value) {
            if(defineTest) {
                step = if (currentStep == FreeTestFragmentFactory.mainTag ||
                    currentStep == FreeTestFragmentFactory.subTag)
                    getString(R.string.step_2_3)
                else if (currentStep == TestDetailsFragment.TAG)
                    getString(R.string.step_3_3)
                else
                    getString(R.string.step_1_to_3)
            } else {
                step = if (currentStep == AssignTestFragment.TAG) getString(R.string.step_1_5)
                else if (currentStep == SubjectSelectionFragment.TAG) getString(R.string.step_2_5)
                else if (currentStep == ChapterFragment.TAG) getString(R.string.step_3_5)
                else if (currentStep == TopicSelectionFragment.TAG) getString(R.string.step_4_5)
                else if (currentStep == TestDetailsFragment.TAG) getString(R.string.step_5_5)
                else ""
            }
        } else if (testType == AppConstants.TestType.Practice.value) {
            step = if (currentStep == AssignTestFragment.TAG) getString(R.string.step_1_4)
            else getString(R.string.step_2_4)
        }

        optionMenu.title = step
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onSectionsChanged(
        sections: ArrayList<TestSections>?,
        totalMarks: String,
        STATUS: Boolean
    ) {
        // Text that is not an integer, such as "12.5" or an empty string, gives null and is sent
        // to updateTest as -1.
        val marks = totalMarks.toIntOrNull()
        presenter.updateTest(test, sections, marks ?: -1)
    }


    override fun onTestCreated(test: TestBaseModel, shareabilityAppData: AppSharingData?) {
        finishWithTest(test, shareabilityAppData)
    }

    /**
     * The batch and tutor parameters are added only when a batch is passed, and the environment
     * only when given. Any exception is logged and swallowed, so logging cannot stop the flow.
     */
    private fun trackEvent(
        eventName: String,
        batch: BatchBaseModel? = null,
        environmentType: String? = null
    ) {
        try {
            val params = HashMap<String, Any>()
            batch?.let {
                params["batch_id"] = it.batchId
                params["batch_name"] = it.name
                params["tutor_id"] = presenter.getDataManager().getTutorId()
            }
            environmentType?.let {
                params["test_environment_type"] = it
            }
            Analytics.EventLogger.logEvent(eventName, params, this)

        } catch (e: Exception) {
            FileUtils.logError(e)
        }
    }

    /**
     * Analytics are logged only for tutors. Online tests get the "Real Time" environment label for
     * TB_CMS and "Default" otherwise. The test and sharing data are then returned with RESULT_OK
     * and the activity closes.
     */
    private fun finishWithTest(test: TestBaseModel, shareabilityAppData: AppSharingData?) {
        if (presenter.isTutor()) {
            when (test.testType) {
                AppConstants.TestType.Online.value -> {
                    val testEnvironmentType =
                        if (test.onlineTestType == AppConstants.OnlineTestType.TB_CMS.value) "Real Time" else "Default"
                    trackEvent(
                        "batch_online_test_assign",
                        batch,
                        testEnvironmentType
                    )
                }

                AppConstants.TestType.Offline.value -> {
                    trackEvent("batch_class_test_assign", batch)
                }
            }
        }

        if (test.testType == AppConstants.TestType.Practice.value && presenter.isTutor()) {
            Analytics.EventLogger.logEvent("DPP_assigned", hashMapOf(), this)
        }

        showToast(getString(R.string.test_assigned_successfully))
        val result = Intent()
        result.putExtra("param_test", test)
        result.putExtra("PARAM_SHAREABILITY_DATA", shareabilityAppData)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Adopts the fragment's test. PRO_PROFS tests get the deadline title, all others the start and
     * end time title, and both open the details screen.
     */
    override fun onTestTimeSelected(test: TestBaseModel) {
        this.test = test

        if (test.onlineTestType == AppConstants.OnlineTestType.PRO_PROFS.value) {
            setToolbarTitle(getString(R.string.select_deadline))
        } else {
            setToolbarTitle(getString(R.string.select_start_end_time))
        }
        showTestDetailsFragment()
    }

    /**
     * Collects local paths for attachments that have no url yet and checks their files. After an
     * upload, the dialog reports how many failed. When nothing needs uploading, the stored
     * attachments are sent directly.
     */
    override fun uploadFilesAndContinue() {
        val attachmentPaths = if(currentStep != null) getAttachmentPaths() else arrayListOf()
        if (attachmentPaths.size > 0) {
            if (areFilesValid(attachmentPaths)) {
                val totalCount = attachmentPaths.size

                val dialog = AttachmentUploadDialog(this, attachmentPaths, presenter.getDataManager(), object : AttachmentUploadDialog.AttachmentUploadCallback {
                    override fun onUploaded(attachmentsArray: ArrayList<Attachment>) {
                        // With three paths and three failures, the all-failed message is shown.
                        // With one failure out of three, the message shows the count "1".
                        val uploadFailed = countUploadedAndNotify(attachmentsArray)
                        if (uploadFailed > 0) {
                            if (uploadFailed == totalCount) {
                                showUploadErrorDialog(uploadFailed, true)
                            } else {
                                showUploadErrorDialog(uploadFailed, false)
                            }
                        } else {
                            uploadPracticeAttachments(attachmentsArray)
                        }
                    }

                    override fun onCancel() {
                        showToastRes(R.string.attachment_upload_cancelled)
                    }
                })
                dialog.show()
            } else showToastRes(R.string.file_should_be_1kb_40mb)

        } else attachments?.let { uploadPracticeAttachments(it) }
    }

    /**
     * Cached topics are kept only when the old test had a non-null chapter name and both name and
     * id match the new test. A first pick, with a null name, therefore always clears them.
     */
    override fun onTestChapterChanged(test: TestBaseModel) {
        val testChapterLoaded = this.test != null && this.test?.chapterName != null
                && this.test?.chapterName == test.chapterName && this.test?.chapterId == test.chapterId

        if (!testChapterLoaded) {
            setTopics(null)
            setChapterTopics(null)
            setSelectedTopic(null)
            setTopicQuery(null)
        }
        this.test = test

        setToolbarTitle(getString(R.string.select_topic))
        showTopicFragment()
    }

    override fun onTestFolderSelected(tf: TestFolderListItem) {
        openFreeTestFragment(
            FreeTestFragmentFactory.subTag,tf.id,test?.batchId
        )
    }

    /**
     * A folder item with a null typeOfTest defaults the test to CLP_CMS before the details screen
     * opens.
     */
    override fun setCmsTest(testFolderData: TestFolderListItem) {
        test?.cmsTestId = testFolderData.id

        test?.onlineTestType = testFolderData.typeOfTest ?:
        AppConstants.OnlineTestType.CLP_CMS.value

        setToolbarTitle(getString(R.string.select_start_end_time))
        showTestDetailsFragment()
    }

    /**
     * Grants edit rights if any owner id equals the current user id, or if any co-owner setting's
     * type equals text_batch_caps, ignoring case.
     */
    override fun onBatchSettingsLoaded(batchSettings: BatchSettingsModel.BatchSettings) {
        batchSettings.owner?.forEach {
            if (presenter.getUserId() == it.id) {
                canEditBatch = true
            }
        }

        batchSettings.batchCoownerSettings?.forEach {
            if (it.type.equals(
                    getString(R.string.text_batch_caps),
                    true
                )
            ) {
                canEditBatch = true
            }
        }
    }

    private fun getAttachmentPaths(): ArrayList<String> {
        val paths = ArrayList<String>()
        attachments?.let { paths.addAll(getLocalPaths(it)) }
        return paths
    }

    /**
     * Paths whose file does not exist are skipped rather than rejected. Only existing files that
     * fail FileUtils.isFileValid make the check return false.
     */
    private fun areFilesValid(paths: ArrayList<String>): Boolean {
        for (path in paths) {
            val file = File(path)
            if (file.exists() && !FileUtils.isFileValid(file)) {
                return false
            }
        }
        return true
    }

    private fun showUploadErrorDialog(uploadFailed: Int, allFailed: Boolean) {
        // allFailed shows a fixed message. Otherwise the count is put in front of the
        // partial-failure text.
        val message = if (allFailed) {
            getString(R.string.selected_files_failed_to_upload)
        } else {
            "$uploadFailed ${getString(R.string.x_files_failed_to_upload)}"
        }

        ConfirmDialog(
            this,
            3,
            R.drawable.ic_error,
            getString(R.string.failed_to_upload),
            message,
            getString(R.string.try_again_caps),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun onPositive(type: Int) {
                    // Retrying collects the paths again, so only attachments that still have a
                    // blank url are uploaded.
                    uploadAttachments()
                }

                override fun onNegative(type: Int) {

                }

            },
            true,
            getString(R.string.dismiss),
            true
        ).show()
    }

    /**
     * Submits only while the practice paper step is current and at least one attachment exists.
     * Otherwise nothing happens.
     */
    private fun uploadPracticeAttachments(attachments: ArrayList<Attachment>) {
        if ((currentStep == "PracticeTestQuestionPaperFragment") && attachments.size > 0) {
            submitAttachmentsWithMarks(attachments)
        }
    }

    // Returns how many attachments failed to upload and passes each one to the visible practice paper screen
    private fun countUploadedAndNotify(attachmentsArray: ArrayList<Attachment>): Int {
        var currentUploadFailed = 0
        attachmentsArray.forEach { attachment ->
            if (attachment.isUploaded == 2) {
                currentUploadFailed += 1
            }

            // The lookup repeats for each attachment, and both failed and successful entries are
            // passed on, so the screen shows every item's status.
            val practiceFragment = supportFragmentManager.findFragmentByTag(
                "PracticeTestQuestionPaperFragment"
            ) as? PracticePaperFragment

            if (practiceFragment?.isVisible == true) {
                practiceFragment.updateAttachment(attachment)
            }
        }
        return currentUploadFailed
    }

    /**
     * Retry path. It collects paths only on the practice step, and any failure shows the
     * partial-failure message, even when every file failed.
     */
    private fun uploadAttachments() {
        val attachmentPaths = if(currentStep == "PracticeTestQuestionPaperFragment") getAttachmentPaths() else arrayListOf()
        if (attachmentPaths.size > 0) {
            AttachmentUploadDialog(this, attachmentPaths, presenter.getDataManager(), object : AttachmentUploadDialog.AttachmentUploadCallback {
                override fun onUploaded(attachmentsArray: ArrayList<Attachment>) {
                    val uploadFailCount = countUploadedAndNotify(attachmentsArray)
                    if (uploadFailCount > 0) {
                        showUploadErrorDialog(uploadFailCount, false)
                    } else {
                        uploadPracticeAttachments(attachmentsArray)
                    }
                }

                override fun onCancel() {
                    showToastRes(R.string.attachment_upload_cancelled)
                }
            }).show()
        } else {
            attachments?.let { uploadPracticeAttachments(it) }
        }
    }

    private fun getLocalPaths(attachments: ArrayList<Attachment>): ArrayList<String> {
        val paths = ArrayList<String>()
        attachments.forEach { attachment ->
            if (attachment.url.trim().isEmpty()) {
                paths.add(attachment.localPath)
            }
        }
        return paths
    }

    /**
     * maxMarks is passed as 0.0 if the practice screen never set it. The other three values must
     * be present, or nothing is sent.
     */
    private fun submitAttachmentsWithMarks(attachments: java.util.ArrayList<Attachment>) {
        if (minMarks != null && passMarks != null && numberOfQuestions != null) {
            presenter.uploadPracticePaper(attachments,test,minMarks!!,maxMarks,passMarks!!,numberOfQuestions!!)
        }
    }

    /**
     * CMS online tests take their times from the start, end and result calendars. Other tests
     * merge the picked date and time into one timestamp. Offline tests with define-test then open
     * the define step, and all others are saved through updateTest with no sections and marks -1.
     */
    override fun submitTest() {
        val isOnline = test != null && test!!.testType == AppConstants.TestType.Online.value

        if (isOnline && (test?.onlineTestType == AppConstants.OnlineTestType.CLP_CMS.value ||
                    test?.onlineTestType == AppConstants.OnlineTestType.TB_CMS.value)
        ) {
            startTimeCalendar?.time?.time?.let {
                test?.startTime = InfoValueChecks.format(it)
            }

            endTimeCalendar?.time?.time?.let {
                test?.endTime = InfoValueChecks.format(it)
            }

            // resultTime is set only when resultCheck is YES and a result calendar exists.
            // Otherwise it is cleared to null.
            if (test?.resultCheck == AppConstants.YesNo.YES.value && resultTimeCalendar != null) {
                resultTimeCalendar?.time?.time?.let {
                    test?.resultTime = InfoValueChecks.format(it)
                }
            } else {
                test?.resultTime = null
            }
            test?.numberOfAttempts = numberOfAttempts
        } else {
            // This keeps a reference to dateCalendar, not a copy, so the hour and minute set below
            // also change the stored calendar. For example, a 14:30 pick sets hour 14 and minute
            // 30 and keeps the day and seconds.
            val calendar = dateCalendar
            if (calendar != null) {
                timeCalendar?.let {
                    calendar.set(Calendar.HOUR_OF_DAY, it.get(Calendar.HOUR_OF_DAY))
                    calendar.set(Calendar.MINUTE, it.get(Calendar.MINUTE))
                }
            }

            calendar?.time?.let { date ->
                val dateFormatted = InfoValueChecks.format(date.time)

                // in case of online test, we will position this date in end time
                if (test != null && test!!.testType == AppConstants.TestType.Online.value) {
                    test?.endTime = dateFormatted
                } else {
                    test?.startTime = dateFormatted
                }
            }
        }

        if (presenter.isDefineTestEnabled() &&
            test != null && test!!.testType == AppConstants.TestType.Offline.value) {
            setToolbarTitle(getString(R.string.define_test))
            showDefineTestFragment()
        } else
            presenter.updateTest(test, null, -1)
    }

    /**
     * Only the URL goes to the webview. Its result comes back to onActivityResult under request
     * code 101.
     */
    override fun openCmsWebview(cmsUrl: String, testType: Int, editRequired: Int) {
        val intent1 = Intent(this@CreateTestActivity, CMSWebviewActivity::class.java)
            .putExtra("PARAM_CMS_URL", cmsUrl)
        startActivityForResult(intent1, 101)
    }
}
