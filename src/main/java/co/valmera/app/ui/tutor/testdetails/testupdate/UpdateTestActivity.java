/*
 * Edits an existing test from the batch, test, student selections and practice-paper values passed
 * in the launching intent, and closes with an error message if any required extra is missing. Once
 * the presenter is injected and attached, the stored timestamps are parsed into Calendar fields by
 * test type and the assign-test fragment is shown; onTestLoaded later swaps in either the timings
 * editor or, for practice tests, the question paper screen. Hosted fragments push edits back
 * through the listener setters, which store values on the activity or on the shared test object,
 * and saveTimings and onSaveClicked read them back for the presenter. Practice-paper saves first
 * upload any attachment that has no remote URL through a dialog, and save only if none failed.
 */
package co.valmera.app.ui.tutor.testdetails.testupdate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;

import practice.PracticePaperFragment;

import stepintro.StepIntroFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import javax.inject.Inject;

import testdetails.TestDetailsFragment;

import testupdate.UpdateTestPresenter;
import testupdate.UpdateTestView;

import assigntest.AssignTestFragment;

import upload.AttachmentUploadDialog;

import constants.AppConstants.AttachmentStatus;
import constants.AppConstants.OnlineTestType;
import constants.AppConstants.TestScreenState;
import constants.AppConstants.TestType;
import constants.AppConstants.YesNo;
import utils.DateUtils2;
import utils.FileUtils;

import dialogs.ConfirmDialog;

import databinding.ActivityCreateTestBinding;

public class UpdateTestActivity extends BaseActivity implements UpdateTestView, TestDetailsFragment.TestDetailsListener, AssignTestFragment.AssignTestListener, PracticePaperFragment.PracticePaperListener, StepIntroFragment.StepIntroListener {

    /**
     * Intent extra key for the practice paper's existing attachments, read as a parcelable list in
     * onCreate; BATCH_ID_KEY and TEST_ID_KEY are read the same way as ints.
     */
    public static String ATTACHMENT_URLS_KEY = "PARAM_PRACTICE_TEST_ATTACHMENT_URLS";
    public static String BATCH_ID_KEY = "PARAM_PRACTICE_TEST_BATCH_ID";
    public static String TEST_ID_KEY = "PARAM_PRACTICE_TEST_ID";
    /**
     * Null until attachView injects it, so every presenter call depends on attachView having run
     * first.
     */
    @Inject
    public UpdateTestPresenter<UpdateTestView> presenter;
    public ActivityCreateTestBinding binding;
    public FragmentTransaction fragmentTransaction;
    public TestBaseModel test;
    public BatchBaseModel batch;
    /**
     * startDate and endDate hold the single moment used by offline and non-CMS online tests, while
     * startTime, endTime and resultTime are used only by CMS online tests; populateDates fills
     * them first and the fragment setters replace them later.
     */
    public Calendar startDate, endDate;
    public Calendar startTime, endTime;
    public Calendar resultTime;
    public long numberOfAttempts;
    /**
     * onCreate overwrites this from the intent with a default of 1; when it equals NO,
     * onTestLoaded saves a practice test straight away instead of showing the paper screen.
     */
    public int isEditable = YesNo.YES.getValue();
    public ArrayList<Attachment> attachments;
    /**
     * Filled from float extras that default to -1 and are widened to double; partialMarks is never
     * read from the intent, so it stays 0 until setPartialMarks is called.
     */
    public double correctMarks;
    public double incorrectMarks;
    public int totalQuestions;
    public double partialMarks;
    /**
     * Defaults to -1 when the extra is absent and is handed unchanged to AssignTestFragment.
     */
    public int studentsInTest;
    /**
     * Both ids default to 0 when absent and are passed to presenter.saveTest together with the
     * test's batch test id.
     */
    public int batchId;
    public int testId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCreateTestBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Both id lists are read before the check below and must be non-null, or the screen shows
        // an error and finishes.
        ArrayList<Integer> selectedIds = getIntent().getIntegerArrayListExtra("param_selected_student_ids");
        ArrayList<Integer> unselectedIds = getIntent().getIntegerArrayListExtra("param_unselected_student_ids");
        studentsInTest = getIntent().getIntExtra("param_students_in_test", -1);
        if (getIntent() != null && getIntent().getParcelableExtra("param_batch_details") != null
          && getIntent().getParcelableExtra("param_test") != null
          && selectedIds != null && unselectedIds != null) {
            batch = getIntent().getParcelableExtra("param_batch_details");
            test = getIntent().getParcelableExtra("param_test");
            // Storing the selections on the test object lets every fragment that receives the test
            // see them.
            test.setUnselectedIds(unselectedIds);
            test.setSelectedIds(selectedIds);
            numberOfAttempts = test.getNumberOfAttempts();
            isEditable = getIntent().getIntExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", 1);
            attachments = getIntent().getParcelableArrayListExtra(
              UpdateTestActivity.ATTACHMENT_URLS_KEY
            );
            correctMarks = getIntent().getFloatExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", -1);
            incorrectMarks = getIntent().getFloatExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", -1);
            totalQuestions = getIntent().getIntExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", 0);
            batchId = getIntent().getIntExtra(BATCH_ID_KEY, 0);
            testId = getIntent().getIntExtra(TEST_ID_KEY, 0);

            // Copies the batch's id onto the test so later presenter calls carry it.
            if (batch != null) {
                test.setBatchId(batch.getBatchId());
            }
            // Injection and attach come before populateDates, which shows the first fragment, so
            // the presenter is ready before any fragment can call back.
            attachView();
            populateDates();
        } else {
            showMessage(R.string.error_updating_test_try_again);
            finish();
        }
    }

    /**
     * Returns only the local paths of attachments not yet uploaded, as chosen by
     * getLocalPathsToUpload, or an empty list when attachments is null.
     */
    public final ArrayList<String> getAttachmentPaths() {
        ArrayList<String> paths = new ArrayList<>();
        if (attachments != null) {
            paths.addAll(getLocalPathsToUpload(attachments));
        }
        return paths;
    }

    /**
     * A path whose file does not exist is skipped rather than counted as invalid, so only an
     * existing file that fails FileUtils.isFileValid makes this false; an empty list gives true.
     */
    public final Boolean allFilesValid(ArrayList<String> paths) {
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !FileUtils.isFileValid(file))
                return false;
        }

        return true;
    }

    @Override
    public void onTestLoaded(TestBaseModel test) {
        this.test = test;
        if (test.getTestType() != TestType.Practice.getValue()) {
            setupToolbar(getString(R.string.edit_test_timings));
            showTimingsFragment();
        } else {
            if (isEditable == YesNo.NO.getValue()) {
                presenter.saveTest(null, test, correctMarks, incorrectMarks, partialMarks, totalQuestions, test.getBatchTestId(), testId, batchId);
            } else {
                showQuestionPaperFragment();
                setupToolbar(getString(R.string.upload_que_paper));
            }
        }
    }

    /**
     * With allFailed the generic text is shown, otherwise the count is prefixed to the message,
     * for example 2 followed by the failed-files text. Try again reruns startAttachmentUpload,
     * which rebuilds its path list from the activity's attachments; dismiss does nothing.
     */
    public final void showUploadFailedDialog(int failedCount, boolean allFailed) {
        new ConfirmDialog(this, 3,
                R.drawable.ic_error,
                getString(R.string.failed_to_upload),
                allFailed ? getString(R.string.selected_files_failed_to_upload) : failedCount + getString(R.string.x_files_failed_to_upload),
                getString(R.string.try_again_caps),
                new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick(int from) {
                        startAttachmentUpload();
                    }

                    @Override
                    public void onNegativeClick(int from) {
                    }
                }, true,
                getString(R.string.dismiss), true).show();
    }

    /**
     * Besides counting failures, each returned attachment is pushed to the practice paper fragment
     * found by its tag so that screen shows its upload state; for example three returned
     * attachments with one failure give 1.
     */
    public final int countFailedAttachments(ArrayList<Attachment> attachments) {
        int failedCount = 0;
        for (Attachment attachment : attachments) {
            if (attachment.getIsUploaded() == AttachmentStatus.UPLOAD_FAILED.getValue()) {
                failedCount++;
            }

            ((PracticePaperFragment) getSupportFragmentManager().findFragmentByTag("PracticeTestQuestionPaperFragment")).updateAttachment(attachment);
        }

        return failedCount;
    }

    /**
     * An attachment is pending when its URL is blank after trimming, and only then is its local
     * path collected; a list holding one blank URL and one filled URL yields just the first one's
     * local path.
     */
    public final ArrayList<String> getLocalPathsToUpload(ArrayList<Attachment> attachments) {
        ArrayList<String> paths = new ArrayList<>();
        for (Attachment attachment : attachments) {
            if (TextUtils.isEmpty(attachment.getUrl().trim())) {
                paths.add(attachment.getLocalPath());
            }
        }

        return paths;
    }

    /**
     * Saves with the marks, question count and ids currently held by the activity; the attachment
     * list is whatever the caller passes.
     */
    public final void saveTestWithAttachments(ArrayList<Attachment> validAttachments) {
        presenter.saveTest(validAttachments, test, correctMarks, incorrectMarks, partialMarks, totalQuestions, test.getBatchTestId(), testId, batchId);
    }

    /**
     * Retry path used by the failure dialog: unlike onSaveClicked it does not check file validity
     * and always reports failures as partial. With nothing left to upload it saves directly.
     */
    public final void startAttachmentUpload() {
        getAttachmentPaths();
        ArrayList<String> attachments = getAttachmentPaths();

        if (attachments.size() > 0) {
            new AttachmentUploadDialog(UpdateTestActivity.this, attachments, presenter.getUploader(), new AttachmentUploadDialog.AttachmentUploadCallback() {
                @Override
                public void onCancelled() {
                    showMessage(R.string.attachment_upload_cancelled);
                }

                @Override
                public void onUploadFinished(ArrayList<Attachment> attachments) {
                    int failedCount = countFailedAttachments(attachments);

                    if (failedCount > 0) {
                        showUploadFailedDialog(failedCount, false);
                    } else {
                        // Saves the activity's own attachments list rather than the list returned
                        // by the dialog.
                        saveTestWithAttachments(UpdateTestActivity.this.attachments);
                    }
                }
            }, false).show();
        } else {
            saveTestWithAttachments(UpdateTestActivity.this.attachments);
        }
    }


    @Override
    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    @Override
    public void setResultSms(boolean isResultSms) {
        if (isResultSms) {
            test.setResultSMS(1);
        } else {
            test.setResultSMS(0);
        }

    }

    /**
     * The tag must match the one used to look the fragment up in countFailedAttachments and
     * onActivityResult; the fragment is added to the back stack.
     */
    public final void showQuestionPaperFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, PracticePaperFragment.newInstance(batch, test,
          true, isEditable, attachments, correctMarks, incorrectMarks, totalQuestions), "PracticeTestQuestionPaperFragment").addToBackStack("PracticeTestQuestionPaperFragment");
        fragmentTransaction.commit();
    }

    /**
     * The timings editor receives the Calendar fields as they currently stand and is added to the
     * back stack.
     */
    public final void showTimingsFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, TestDetailsFragment.newInstance(batch, test, startDate, endDate, startTime, endTime, resultTime, true), TestDetailsFragment.TAG).addToBackStack(TestDetailsFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void openCmsUrl(String cmsUrl) {
        // Request code 101 is what onActivityResult checks to handle the web view's return.
        Intent intent = new Intent(this, CMSWebviewActivity.class).putExtra("PARAM_CMS_URL", cmsUrl);
        startActivityForResult(intent, 101);
    }

    /**
     * Unlike the other two fragment switches, this one is not added to the back stack.
     */
    public final void showTestDetailsFragment() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, AssignTestFragment.newInstance(test,
                null, batch, true, studentsInTest)
                , AssignTestFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void setEndTime(Calendar end) {
        endTime = end;
    }

    /**
     * Injection must come before onAttach because the presenter field is null until then.
     */
    public final void attachView() {
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    /**
     * setSupportActionBar runs before getSupportActionBar so the toolbar becomes the action bar
     * whose title and up arrow are set.
     */
    public final void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Timestamps are parsed with a UTC millisecond pattern. For non-CMS online tests only the end
     * time is used, and for offline tests only the start time. In both cases startDate and endDate
     * refer to the same Calendar object until a setter replaces one of them, so the hour and
     * minute copy in saveTimings changes nothing in that state. Any other test type leaves all
     * fields null.
     */
    public final void populateDates() {
        setupToolbar(getString(R.string.edit_test));
        if (test.getTestType() == TestType.Online.getValue()) {
            if (test.getOnlineTestType() == OnlineTestType.CLP_CMS.getValue() ||
              test.getOnlineTestType() == OnlineTestType.TB_CMS.getValue()) {
                startTime = DateUtils2.DateTimeFormatter.parseDate(test.getStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                endTime = DateUtils2.DateTimeFormatter.parseDate(test.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                resultTime = DateUtils2.DateTimeFormatter.parseDate(test.getResultTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            } else {
                startDate = endDate = DateUtils2.DateTimeFormatter.parseDate(test.getEndTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            }
        } else if (test.getTestType() == TestType.Offline.getValue()) {
            startDate = endDate = DateUtils2.DateTimeFormatter.parseDate(test.getStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        }

        showTestDetailsFragment();
    }

    @Override
    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    @Override
    public void returnTestTime(String testTimes) {
        if (test.getTestType() == TestType.Offline.getValue()) {
            // offline test
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("param_test_time", testTimes);
        setResult(5022, returnIntent);
        finish();
    }

    @Override
    public void setNumberOfAttempts(long numberOfAttempts) {
        this.numberOfAttempts = numberOfAttempts;
    }

    @Override
    public void saveTimings() {
        String timings = null, endTime = null;
        if (test.getTestType() == TestType.Online.getValue() &&
          (test.getOnlineTestType() == OnlineTestType.CLP_CMS.getValue() ||
            test.getOnlineTestType() == OnlineTestType.TB_CMS.getValue())) {
            test.setStartTime(DateUtils2.DateTimeFormatter.formatDate(startTime.getTime().getTime()));
            test.setEndTime(DateUtils2.DateTimeFormatter.formatDate(this.endTime.getTime().getTime()));
            if (test.getResultCheck() == YesNo.YES.getValue() && resultTime != null)
                test.setResultTime(DateUtils2.DateTimeFormatter.formatDate(resultTime.getTime().getTime()));
            else
                test.setResultTime(null);
            timings = test.getStartTime();
            endTime = test.getEndTime();
            test.setNumberOfAttempts(numberOfAttempts);
        } else {
            // Take the hour and minute from endDate onto startDate
            startDate.set(Calendar.HOUR_OF_DAY, this.endDate.get(Calendar.HOUR_OF_DAY));
            startDate.set(Calendar.MINUTE, this.endDate.get(Calendar.MINUTE));
            long endTimestamp = this.startDate.getTime().getTime();
            // This local variable shadows the startDate field and holds the formatted timestamp.
            String startDate = DateUtils2.DateTimeFormatter.formatDate(endTimestamp);
            if (test.getTestType() == TestType.Online.getValue()) {
                test.setEndTime(startDate);
            } else {
                test.setStartTime(startDate);
            }
            endTime = startDate;
        }

        presenter.updateTest(test, endTime, timings);
    }

    @Override
    public void setResultCheck(int resultCheck) {
        test.setResultCheck(resultCheck);
    }

    @Override
    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    @Override
    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    @Override
    public void setCorrectMarks(double correctMarks) {
        this.correctMarks = correctMarks;
    }

    @Override
    public void setIncorrectMarks(double incorrectMarks) {
        this.incorrectMarks = incorrectMarks;
    }

    @Override
    public void setPartialMarks(double partialMarks) {
        this.partialMarks = partialMarks;
    }

    @Override
    public void setSendSms(boolean isSendSms) {
        test.setSendSMS(isSendSms);
    }

    @Override
    public void setStartTime(Calendar start) {
        this.startTime = start;
    }

    @Override
    public void setResultTime(Calendar resultTime) {
        this.resultTime = resultTime;
    }

    @Override
    public void onSaveClicked() {
        ArrayList<Attachment> validAttachments = new ArrayList<>();
        ArrayList<String> filesToUpload = getAttachmentPaths();

        if (filesToUpload.size() > 0) {
            if (allFilesValid(filesToUpload)) {
                int totalFiles = filesToUpload.size();
                new AttachmentUploadDialog(UpdateTestActivity.this, filesToUpload, presenter.getUploader(), new AttachmentUploadDialog.AttachmentUploadCallback() {
                    @Override
                    public void onCancelled() {
                        showMessage(R.string.attachment_upload_cancelled);
                    }

                    @Override
                    public void onUploadFinished(ArrayList<Attachment> attachments) {
                        int failedCount = countFailedAttachments(attachments);
                        if (failedCount > 0) {
                            // Example: with three files, three failures selects the all-failed
                            // text, while one failure shows the count.
                            if (failedCount == totalFiles) {
                                showUploadFailedDialog(failedCount, true);
                            } else {
                                showUploadFailedDialog(failedCount, false);
                            }
                        } else {
                            saveTestWithAttachments(UpdateTestActivity.this.attachments);
                        }
                    }
                }, false).show();
            } else {
                showMessage(R.string.file_should_be_1kb_40mb);
            }
        } else {
            presenter.saveTest(attachments, test, correctMarks, incorrectMarks, partialMarks, totalQuestions, test.getBatchTestId(), testId, batchId);
        }
    }

    @Override
    public void onTestSectionsSet(ArrayList<TestSections> testSections, String duration, boolean showDuration) {
        int batchTestDuration = Integer.parseInt(duration);
        presenter.updateSections(test, testSections, batchTestDuration);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PracticePaperFragment fragment = (PracticePaperFragment) getSupportFragmentManager().findFragmentByTag("PracticeTestQuestionPaperFragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        // When the web view reports the test listing screen state, the activity finishes with
        // result code 5022.
        if (requestCode == 101) {
            if (data != null && data.getStringExtra("PARAM_TEST_STATE").equals(TestScreenState.TEST_LISTING_SCREEN.getValue())) {
                setResult(5022, new Intent());
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onBatchesLoaded(ArrayList<BatchBaseModel> batches) {
        // do nothing
    }

    @Override
    public void onBatchLoaded(BatchBaseModel batch) {
        // do nothing
    }

    @Override
    public void onStudentCountLoaded(int boardBatchId) {
        // do nothing
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
