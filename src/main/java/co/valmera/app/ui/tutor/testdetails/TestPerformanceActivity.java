/*
 * Shows one test's performance for a batch. onCreate checks four intent extras, then injects and
 * attaches the presenter and asks it for batch stats. The presenter answers through
 * onStatsFetched, which stores the stats and swaps a results or stats fragment into the frame.
 * Those fragments call back through the listener methods to upload marks, save section marks or
 * ask for a refresh, and each of these goes to the presenter. The options menu puts edit and
 * delete behind a premium check and a test permission check: edit opens the update screen for a
 * result, and delete goes through a confirmation dialog.
 */
package co.valmera.app.ui.tutor.testdetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.data.model.base.BatchBaseModel;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.tests.TestSections;
import co.valmera.app.data.model.tests.stats.BatchStats;
import co.valmera.app.data.model.tests.stats.StudentMarks;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity;

import performance.TestPerformancePresenter;
import performance.TestPerformanceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.inject.Inject;

import constants.AppConstants;
import utils.DateUtils2;
import utils.ErrorLogger;

import dialogs.ConfirmationDialog;

import listeners.ActionCallback;

import databinding.ActivityCreateTestBinding;

import analytics.Analytics;

import premium.PremiumDialog;

import results.TestResultsFragment;

import stats.TestStatsFragment;

/**
 * Serves as the presenter's view and as the listener for both the results fragment and the stats
 * fragment, which call back into it.
 */
public class TestPerformanceActivity extends BaseActivity implements TestPerformanceView, TestResultsFragment.ResultsListener, TestStatsFragment.StatsListener {

    public ActivityCreateTestBinding binding;

    /**
     * Reassigned on every fragment swap; each transaction is committed straight away and not
     * reused.
     */
    public FragmentTransaction fragmentTransaction;
    public TestBaseModel test;
    public BatchBaseModel batch;
    public BatchCoownerSettings coownerSettings;
    /**
     * Null until the first onStatsFetched call. The edit menu path, saveSectionMarks and
     * openUpdateTest all read it, so they depend on a fetch having completed.
     */
    public BatchStats batchStats;

    /**
     * Built once in showDeleteConfirmation during initScreen and shown again on each delete click.
     */
    public ConfirmationDialog deleteDialog;

    public boolean isOngoing;

    /**
     * Null until initPresenter runs, so nothing may call the presenter before onCreate reaches
     * that step.
     */
    @Inject
    public TestPerformancePresenter<TestPerformanceView> presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCreateTestBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // All four extras must be present. If any is missing the screen shows a toast and finishes
        // without running either init step, so the presenter is never attached.
        if (getIntent() == null || getIntent().getParcelableExtra("param_test") == null ||
                getIntent().getParcelableExtra("param_batch_details") == null ||
                getIntent().getParcelableExtra("param_coowner_settings") == null ||
                !getIntent().hasExtra("param_is_ongoing")) {
            showToast(R.string.error_showing_stats_exclamation_try_again);
            finish();
        } else {
            test = getIntent().getParcelableExtra("param_test");
            // Times are rewritten before the fragments or the update screen read this model.
            test.setStartTime(formatDateTime(test.getStartTime()));
            test.setEndTime(formatDateTime(test.getEndTime()));
            test.setResultTime(formatDateTime(test.getResultTime()));
            batch = getIntent().getParcelableExtra("param_batch_details");
            // The test takes its batch id from the batch extra because later presenter calls
            // receive only the test.
            test.setBatchId(batch.getBatchId());
            coownerSettings = getIntent().getParcelableExtra("param_coowner_settings");
            // The default of true is never used, because hasExtra was checked above.
            isOngoing = getIntent().getBooleanExtra("param_is_ongoing", true);
            initPresenter();
            initScreen();
        }
    }

    /**
     * The same ISO-8601 UTC pattern is passed as both input and output, so the string is parsed
     * and written back in that one pattern.
     */
    public final String formatDateTime(String time) {
        return DateUtils2.INSTANCE.reformatDate(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, the same way the back button does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.option_edit) {
            // When checkPremium returns false it has already shown a purchase dialog or an error,
            // so no other feedback is needed here.
            if (checkPremium()) {
                // Only practice tests log an event, and the event name depends on the stats'
                // editable flag. For example, a practice test whose flag equals YES logs
                // batch_dpp_edit_click.
                if (test.getTestType() == AppConstants.TestType.Practice.getValue()) {
                    if (batchStats.getIsEditable() == AppConstants.YesNo.YES.getValue()) {
                        trackEvent("batch_dpp_edit_click", batch);
                    } else {
                        trackEvent("batch_dpp_after_attempt_edit_click", batch);
                    }
                }
                // openUpdateTest runs its own permission check, so the event above is logged even
                // when the user lacks permission.
                openUpdateTest();
            }
            return true;
        } else if (item.getItemId() == R.id.option_delete) {
            if (checkPremium()) {
                // Delete needs both premium and permission. The dialog asks for confirmation
                // before the presenter is called.
                if (hasTestPermission()) {
                    deleteDialog.show(getSupportFragmentManager(), ConfirmationDialog.TAG);
                } else {
                    showMessageRes(R.string.faculty_access_error);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, so back leaves the screen without first popping the fragments added
        // to the back stack.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5022: the update screen returned a changed test time
        if ((requestCode == 1016) && resultCode == 5022) {
            setTestTime(data.getStringExtra("param_test_time"));
            finish();
        }
    }

    /* Init Screen Functions */

    public final void initPresenter() {
        // Injection must happen before onAttach, and both must happen before initScreen calls the
        // presenter.
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    public final void initScreen() {
        setupToolbar();
        // Only builds the dialog and its listener; it is shown later from the delete menu item.
        showDeleteConfirmation();
        presenter.fetchBatchStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
        // The result is ignored here: a non-premium owner still sees the purchase dialog or error,
        // but the stats keep loading.
        checkPremium();
    }

    public final void setupToolbar() {
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.test_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public final void showDeleteConfirmation() {
        deleteDialog = ConfirmationDialog.newInstance(getString(R.string.cancel), getString(R.string.delete_test), getString(R.string.are_you_sure_you_want_to_delete_this_test), null);
        deleteDialog.setListener(new ActionCallback() {
            @Override
            public void onConfirm() {
                // The dialog is dismissed at once and dismissed again in onTestDeleted on success.
                presenter.deleteTest(test.getBatchTestId(), test.getBatchCode(), test.getOnlineTestType());
                deleteDialog.dismiss();
            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
            }
        });
    }

    /* View Funtions */

    @Override
    public void onStatsFetched(BatchStats batchStats) {
        this.batchStats = batchStats;
        // Picks the fragment. An online or practice test with 3 appeared students gets results
        // with isOnline true, and with 0 appeared it gets results with false. Any other type with
        // 3 appeared gets results with false, and with 0 appeared it gets the stats fragment.
        if ((test.getTestType() == AppConstants.TestType.Online.getValue()) || (test.getTestType() == AppConstants.TestType.Practice.getValue())) {
            if (batchStats.getAppearedStudents() > 0) {
                showResultsFragment(batchStats, true);
            } else {
                showResultsFragment(null, false);
            }
        } else {
            if (batchStats.getAppearedStudents() > 0) {
                showResultsFragment(batchStats, false);
            } else {
                showStatsFragment(batchStats);
            }
        }
    }

    @Override
    public void onStatsFetchError() {
        // A failed fetch closes the screen, because the fragments have no stats to show.
        showToast(R.string.error_fetching_stats_try_again);
        finish();
    }

    @Override
    public void onMarksUploaded(boolean status) {
        showToast(R.string.marks_uploaded_successfully_exclamation);
        // The status flag is not read; after any upload the stats are fetched again so the
        // fragments get fresh data.
        presenter.fetchBatchStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
    }

    @Override
    public void onTestDeleted() {
        // The dialog may already be dismissed by onConfirm; this call repeats that.
        deleteDialog.dismiss();
        showToast(R.string.test_deletion_successful_exclamation);
        finishWithResult();
    }

    public final void finishWithResult() {
        Intent returnIntent = new Intent();
        // 4544 tells the caller that the test was deleted
        setResult(4544, returnIntent);
        finish();
    }

    @Override
    public void onStatsChanged() {
        presenter.fetchBatchStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
    }

    /* General Function */

    @Override
    public void uploadStudentMarks(int test_id, int params, ArrayList<StudentMarks> studentMarks, boolean fragCallServer, HashSet<Integer> allStudentIds) {
        presenter.uploadMarks(test_id, params, studentMarks, fragCallServer, allStudentIds, test.getOnlineTestType());
    }

    @Override
    public void refreshStats() {
        presenter.fetchBatchStats(test.getBatchTestId(), null, true, test.getOnlineTestType());
    }

    @Override
    public void showStats() {
        // Reuses the last fetched stats without a new request.
        showStatsFragment(batchStats);
    }

    @Override
    public BatchStats getBatchStats() {
        return batchStats;
    }

    @Override
    public void saveSectionMarks(int currentPosition, ArrayList<TestSections> sections, int subSectionGivenMarks) {
        // currentPosition indexes the students list from the last fetch, so it must be within that
        // list's range.
        presenter.saveSectionMarks(batchStats.getStudents().get(currentPosition).getUserId(), sections, subSectionGivenMarks, test);
    }

    @Override
    public boolean hasTestPermission() {
        // The batch owner always passes. Anyone else passes only when the co-owner settings set
        // test permission to YES.
        return presenter.isOwner(batch.getOwnerId()) || coownerSettings.getTestPermission() == AppConstants.YesNo.YES.getValue();
    }

    @Override
    public boolean checkPremium() {
        // Only tutors whose batch owner is not premium are blocked. The owner gets the purchase
        // dialog, others get an error, and both cases return false. Non-tutors always get true.
        if (presenter.isTutor() && (batch.getOwnerPremiumStatus() == AppConstants.YesNo.NO.getValue())) {
            if (presenter.isOwner(batch.getOwnerId())) {
                PremiumDialog premiumDialog = new PremiumDialog();
                premiumDialog.show(getSupportFragmentManager(), PremiumDialog.TAG);
            } else {
                showErrorResWithFlag(R.string.premium_expired_purchase_again, false);
            }
            return false;
        }
        return true;
    }

    // The results fragment is always created without stats
    public final void showResultsFragment(BatchStats batchStats, boolean isOnline) {
        // Each call replaces the frame content and pushes onto the back stack.
        // commitAllowingStateLoss lets the swap run from a presenter callback even after state has
        // been saved.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        TestResultsFragment resultsFragment = TestResultsFragment.newInstance(null, test, isOnline);
        fragmentTransaction.replace(R.id.frame_layout, resultsFragment, TestResultsFragment.TAG).addToBackStack(TestResultsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public final void showStatsFragment(BatchStats batchStats) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        TestStatsFragment statsFragment = TestStatsFragment.newInstance(test, batchStats);
        fragmentTransaction.replace(R.id.frame_layout, statsFragment, TestStatsFragment.TAG).addToBackStack(TestStatsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Stores the time returned by the update screen in the shown test. Offline tests keep it as
     * the start time, and every other type keeps it as the end time.
     */
    public final void setTestTime(String time) {
        DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
        String outputFormat = dateUtils2.getDateTimeFormat();
        String inputFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        // Passes the app's configured date-time format and the ISO pattern to formatDate before
        // storing the value.
        time = dateUtils2.formatDate(time, outputFormat, inputFormat);
        if (test.getTestType() == AppConstants.TestType.Offline.getValue()) {
            test.setStartTime(time);
        } else {
            test.setEndTime(time);
        }
    }

    public final void openUpdateTest() {
        if (hasTestPermission()) {
            // The all-selected flag from the stats must be copied into the test before it is
            // parcelled into the intent.
            copyAllSelected(batchStats, test);
            Intent intent = new Intent(this, UpdateTestActivity.class);
            intent.putExtra("param_batch_details", batch);
            intent.putExtra("PARAM_IS_PRACTICE_TEST_EDITABLE", batchStats.getIsEditable());
            intent.putExtra("param_test", test);
            intent.putExtra("param_students_in_test", batchStats.getTotalStudents());
            intent.putIntegerArrayListExtra("param_selected_student_ids", batchStats.getSelectedStudentsIds());
            intent.putIntegerArrayListExtra("param_unselected_student_ids", batchStats.getUnselectedStudentsIds());
            // Practice extras are added only when both test details and marks exist, and
            // attachment URLs are added only when present.
            if (batchStats.getTestDetails() != null && batchStats.getTestDetails().getMarks() != null) {
                intent.putExtra("PARAM_PRACTICE_TEST_TOTAL_QUES", batchStats.getTestDetails().getNumberOfQuestions());
                intent.putExtra("PARAM_PRACTICE_TEST_COORECT_MARKS", batchStats.getTestDetails().getMarks().getPositive());
                intent.putExtra("PARAM_PRACTICE_TEST_INCOORECT_MARKS", batchStats.getTestDetails().getMarks().getNegative());
                intent.putExtra(UpdateTestActivity.BATCH_ID_KEY, batchStats.getTestDetails().getBatchId());
                intent.putExtra(UpdateTestActivity.TEST_ID_KEY, batchStats.getTestDetails().getTestId());
                if (batchStats.getTestDetails().getPracticeTestUrls() != null) {
                    intent.putExtra(UpdateTestActivity.ATTACHMENT_URLS_KEY, batchStats.getTestDetails().getPracticeTestUrls());
                }
            }
            startActivityForResult(intent, 1016);
        } else {
            showMessageRes(R.string.faculty_access_error);
        }
    }

    public final void copyAllSelected(BatchStats stats, TestBaseModel test) {
        test.setIsAllSelected(stats.getIsAllSelected());
    }

    public final void trackEvent(String eventName, BatchBaseModel batch) {
        // Any analytics failure is caught and logged, so it never stops the edit click from going
        // on to openUpdateTest.
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("batch_id", batch.getBatchId());
            params.put("batch_name", batch.getName());

            // The tutor id is added only for tutors; other users send only the batch id and name.
            if (presenter.isTutor()) {
                params.put("tutor_id", presenter.getDataManager().getTutorId());
            }

            Analytics.INSTANCE.logEvent(eventName, params, TestPerformanceActivity.this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
