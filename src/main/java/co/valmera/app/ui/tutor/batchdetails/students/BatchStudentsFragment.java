/*
 * Shows the students of one batch or course as a paged list with swipe-to-refresh. It also lets a
 * permitted tutor remove students, switch them between active and inactive, and answer join
 * requests. Arguments written by newInstance or newCourseInstance are read in setUpViews, which
 * builds the adapter and a scroll listener. fetchStudents then asks the injected presenter for
 * batch or course students, and the presenter answers through the StudentsView callbacks such as
 * onStudentsLoaded and onDataLoaded. The host activity must implement BatchStudentsListener, which
 * gates edit actions through hasEditPermission and receives count and action-visibility updates.
 * Confirmed edits go to the presenter, and onBatchUpdated reloads the list and broadcasts refresh
 * events on the application bus.
 */
package co.valmera.app.ui.tutor.batchdetails.students;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import students.PresenterHolder;
import students.StudentsView;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.studentlist.StudentListModel;
import co.valmera.app.ui.common.userprofile.UserProfileActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import co.valmera.app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import javax.inject.Inject;

import utils.ViewUtils;

import constants.AppConstants;
import common.FileUtils;
import helpers.Utils;

import pickers.ConfirmDialog;

import databinding.FragmentBatchStudentsBinding;

import ui.ActiveStatusChangedEvent;
import ui.BatchRefreshEvent;
import ui.BatchUpdatedEvent;

import analytics.EventLogger;

/**
 * Acts both as the presenter's view and as the adapter's listener, so taps, long presses and
 * join-request actions from list rows all arrive in this class.
 */
public class BatchStudentsFragment extends BaseFragment implements StudentsView, StudentsAdapter.StudentsAdapterListener {

    public static final String TAG = BatchStudentsFragment.class.getSimpleName();
    /** The home tab that shows a batch's students (a batch join request opens it). */
    public static final String SCREEN_NAME = "SCREEN_BATCHES";
    /**
     * Bundle keys shared by the two factory methods and setUpViews. A key must be read under the
     * same name it was written under, or setUpViews silently falls back to its default.
     */
    private static final String PARAM_BATCH_CODE = "PARAM_BATCH_CODE";
    private static final String PARAM_BATCH_NAME = "PARAM_BATCH_NAME";
    private static final String PARAM_BATCH_SHARE_MESSAGE = "PARAM_BATCH_SHARE_MESSAGE";
    private static final String PARAM_BATCH_ID = "PARAM_BATCH_ID";
    private static final String PARAM_BATCH_OWNER_ID = "PARAM_BATCH_OWNER_ID";
    private static final String PARAM_IS_ONLINE_BATCH = "PARAM_IS_ONLINE_BATCH";
    private static final String PARAM_IS_ONLINE_COURSE = "PARAM_IS_ONLINE_COURSE";
    private static final String PARAM_COURSE_ID = "PARAM_COURSE_ID";
    private static final String PARAM_STUDENTS_TYPE = "PARAM_STUDENTS_TYPE";
    private static final String PARAM_IS_BATCH_JOIN_REQUEST = "PARAM_IS_BATCH_JOIN_REQUEST";
    private static final String PARAM_IS_ACTIVE = "PARAM_IS_ACTIVE";
    /**
     * Unlike the other keys this value is lowercase; only that writer and reader use the same
     * string matters.
     */
    private static final String PARAM_COOWNER_SETTINGS = "param_coowner_settings";
    private static final String PARAM_PERFORM_API = "PARAM_PERFORM_API";

    public FragmentBatchStudentsBinding binding;
    public StudentsAdapter adapter;
    /**
     * Filled from arguments in setUpViews. setBatchCode and setBatchCodeAndOwner can overwrite
     * batchCode later, and every presenter call reads whatever value is current.
     */
    public String batchCode, batchName, shareMessage;
    /**
     * Both are -1 when absent from the arguments; canManageStudents treats a batchOwnerId of -1 as
     * full permission.
     */
    public int batchId, batchOwnerId;
    /**
     * Any callbacks queued on this handler are removed in onDestroy.
     */
    public final Handler handler = new Handler();
    public boolean isOnlineBatch = false, isOnlineCourse = false, isBatchJoinRequest = false;
    /**
     * Starts as the CURRENT type and is replaced from arguments in setUpViews. setupAdapter
     * chooses the adapter mode from it, so it must be set before setupAdapter runs.
     */
    public String studentsType = AppConstants.StudentsType.CURRENT.getValue();
    public Timer timer;
    public int courseId;
    public BatchCoownerSettings coownerSettings;

    /**
     * Set in onAttach from the host context and set back to null in onDestroy.
     */
    public BatchStudentsListener listener;
    @Inject
    public PresenterHolder<StudentsView> presenter;

    /**
     * Asks for confirmation before removing a student; only the positive button acts. It closes
     * the long-press sheet, asks the presenter to remove the student by student id from batchCode,
     * and logs an analytics event when the presenter allows logging. A failure while logging is
     * caught and written to the log, after the removal request has already been sent.
     */
    private void showRemoveConfirmation(BottomSheetDialog sheet, StudentBaseModel model, View view) {
        int confirmationActionInt = 3;
        final ConfirmDialog confirmDialog = new ConfirmDialog(requireContext(), confirmationActionInt, R.drawable.ic_delete_dialog, getString(R.string.remove_confirmation), getString(R.string.remove_this_student), getString(R.string.yes_remove), new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(int dialogId) {
                sheet.dismiss();
                presenter.removeStudentFromBatch(model.getStudentId(), batchCode);
                if (presenter.shouldLogEvents()) {
                    try {
                        HashMap<String, Object> eventProperties = new HashMap<>();
                        eventProperties.put("batch_id", batchId);
                        eventProperties.put("batch_name", batchName);
                        eventProperties.put("tutor_id", presenter.getDataManager().getUserId());
                        EventLogger.logEvent("batch_add_students_student_removed_from_batch", eventProperties, requireContext());
                    } catch (Exception ex) {
                        FileUtils.logException(ex);
                    }
                }
            }

            @Override
            public void onNegativeClick(int dialogId) {
            }
        }, true, getString(R.string.cancel), true);
        confirmDialog.show();
    }

    /**
     * Confirms switching a student between active and inactive. The icon, title and message are
     * all chosen from the student's current flag, so an active student sees the make-inactive
     * wording. The long-press sheet is dismissed right after the dialog is shown, not on
     * confirmation, so cancelling the dialog still closes the sheet.
     */
    private void showToggleActiveDialog(StudentBaseModel model, BottomSheetDialog sheet, View view) {

        Dialog dialog = new ConfirmDialog(requireContext(), 1,
                model.getIsStudentActive() == AppConstants.YesNo.YES.getValue() ? R.drawable.ic_unpublish_course : R.drawable.ic_publish_course,
                model.getIsStudentActive() == AppConstants.YesNo.YES.getValue() ? getString(R.string.make_inactive) : getString(R.string.make_active),
                model.getIsStudentActive() == AppConstants.YesNo.YES.getValue() ? getString(R.string.are_you_sure_you_want_to_make) + " " + model.getName() + " " + getString(R.string.inactive_in_batch) : getString(R.string.are_you_sure_you_want_to_make) + " " + model.getName() + " " + getString(R.string.active_in_batch),
                getString(R.string.okay), new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositiveClick(int dialogId) {
                // Sends the opposite state: a flag of 1 sends 0, and any other value sends 1. For
                // example, a student whose flag is 1 is sent 0.
                presenter.updateStudentStatus(model.getStudentId(), batchCode, model.getIsStudentActive() == 1 ? 0 : 1);
                if (presenter.shouldLogEvents()) {
                    try {
                        HashMap<String, Object> eventProperties = new HashMap<>();
                        eventProperties.put("batch_id", batchId);
                        eventProperties.put("batch_name", batchName);
                        eventProperties.put("tutor_id", presenter.getDataManager().getUserId());
                        String eventName;
                        // Reads the flag again to pick the event; a flag of 1 logs the inactive
                        // event, anything else the active one.
                        if (model.getIsStudentActive() == 1)
                            eventName = "batch_add_students_student_inactive_from_batch";
                        else eventName = "batch_add_students_student_active_from_batch";
                        EventLogger.logEvent(eventName, eventProperties, requireContext());
                    } catch (Exception ex) {
                        FileUtils.logException(ex);
                    }
                }
            }

            @Override
            public void onNegativeClick(int dialogId) {
            }
        }, false, "", true);
        dialog.show();
        sheet.dismiss();
    }

    public static void dismissSheet(BottomSheetDialog sheet, View view) {
        sheet.dismiss();
    }

    /**
     * Accepts pending join requests in one call when the host grants edit permission. It passes -1
     * as the student id and true as the last flag, where the single-request handlers in
     * setupAdapter pass a real student id and false.
     */
    public void acceptAllRequests() {
        if (listener.hasEditPermission())
            presenter.respondToJoinRequest(batchCode, -1, true, true);
    }

    @Override
    public void onStudentClick(StudentBaseModel student) {
        // Opens the profile only with edit permission. Request code 123 makes onActivityResult
        // reload the list when the profile returns RESULT_OK. The adapter's own click listener set
        // in setupAdapter opens the same screen without this permission check.
        if (listener.hasEditPermission()) {
            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            intent.putExtra("EXTRA_USER_ID", String.valueOf(student.getId()));
            intent.putExtra("EXTRA_OPENED_BATCH_CODE", batchCode);
            startActivityForResult(intent, 123);
        }
    }

    @Override
    public void onStudentLongPress(StudentBaseModel student) {
        // Builds a two-option bottom sheet with the header hidden. Option one removes the student;
        // option two toggles the active state. Nothing is shown without edit permission.
        if (listener.hasEditPermission()) {
            final BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
            View view;

            view = getLayoutInflater().inflate(R.layout.layout_bottomsheet_2_option_new, null);

            final TextView tvSelect, tvUnselect;
            final TextView tvCancel;

            tvSelect = view.findViewById(R.id.tv_option_1);
            tvUnselect = view.findViewById(R.id.tv_option_2);
            tvCancel = view.findViewById(R.id.tv_cancel);

            final LinearLayout header = view.findViewById(R.id.ll_header);

            tvSelect.setText(getString(R.string.remove_from_batch));

            // A flag of 1 offers make-inactive with the unpublish icon; any other value offers
            // make-active.
            if (student.getIsStudentActive() == 1) {
                tvUnselect.setText(getString(R.string.make_inactive_in_batch));
                tvUnselect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unpublish_course, 0, 0, 0);
            } else {
                tvUnselect.setText(getString(R.string.make_active_in_batch));
                tvUnselect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_make_active, 0, 0, 0);
            }

            tvSelect.setVisibility(View.VISIBLE);
            tvUnselect.setVisibility(View.VISIBLE);
            header.setVisibility(View.GONE);

            tvSelect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0);

            tvSelect.setOnClickListener(view12 -> showRemoveConfirmation(sheet, student, view12));

            tvUnselect.setOnClickListener(view1 -> showToggleActiveDialog(student, sheet, view1));

            tvCancel.setOnClickListener(view13 -> dismissSheet(sheet, view13));

            sheet.setContentView(view);
            sheet.show();
        }
    }

    @Override
    public void onRetry() {
        // Marking the data as loaded stops setUpViews from fetching again when the view is
        // rebuilt, because it checks isDataLoaded.
        fetchStudents(true, studentsType);
        setDataLoaded(true);
    }

    @Override
    public void onBatchUpdated() {
        // Reloads from the first page, then sends three events on the application's primary bus.
        // The active-status event carries true when isActive() returns 1.
        fetchStudents(true, studentsType);
        ((ValmeraApplication) requireContext().getApplicationContext())
                .getPrimaryBus().send((new ActiveStatusChangedEvent(isActive() == 1)));
        ((ValmeraApplication) requireContext().getApplicationContext())
                .getPrimaryBus().send((new BatchRefreshEvent()));
        ((ValmeraApplication) requireContext().getApplicationContext())
                .getPrimaryBus().send((new BatchUpdatedEvent()));
    }

    @Override
    public Integer isActive() {
        // Returns the flag stored by the factories as 1 or 0; a missing key counts as active (1).
        // getArguments must be non-null here, which holds for fragments built by the factory
        // methods.
        return getArguments().getInt(PARAM_IS_ACTIVE, 1);
    }

    @Override
    public void showLoading() {
        binding.swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void hideLoading() {
        binding.swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Swipe handler. It stops the pull spinner, then reloads from the first page; showLoading
     * turns the spinner back on if the presenter calls it.
     */
    private void refreshStudents() {
        binding.swipeRefreshLayout.setRefreshing(false);
        fetchStudents(true, studentsType);
    }

    @Override
    public void onDataLoaded(boolean showList, boolean pagination) {
        try {
            if (pagination || adapter.getItemCount() == 0) {
                listener.setBatchActionsVisible(false);
                binding.btnShareBatch.setVisibility(View.GONE);
                listener.updateStudentCount(adapter.getItemCount());
            }
        } catch (Exception ex) {
            FileUtils.logException(ex);
        }
    }

    @Override
    public void onStudentsLoaded(StudentListModel.StudentList studentList) {
        // Appends the page to the list first, then pushes active and inactive totals to the parent
        // fragment. If the parent is not a BatchDetailsFragment the cast throws and the exception
        // is only logged, so the list still shows.
        updateStudentList(studentList);
        try {
            BatchDetailsFragment fragment = ((BatchDetailsFragment) getParentFragment());
            fragment.updateStudentCounts(studentList.getActiveStudentsCount(), studentList.getInactiveStudentsCount());
        } catch (Exception e) {
            FileUtils.logException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for request code 1554 or 123 reloads the list from the first page; 123 is
        // the code used when opening a student profile.
        if (requestCode == 1554 && resultCode == Activity.RESULT_OK) {
            fetchStudents(true, studentsType);
        }
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            fetchStudents(true, studentsType);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BatchStudentsListener) {
            listener = (BatchStudentsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentBatchStudentsBinding.inflate(inflater, container, false);
        // The presenter is injected and attached here, before setUpViews runs. Every later
        // presenter call depends on this order.
        attachView(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void setUpViews(View view) {
        Bundle arg = getArguments();
        batchCode = arg.getString(PARAM_BATCH_CODE);
        batchName = arg.getString(PARAM_BATCH_NAME);
        shareMessage = arg.getString(PARAM_BATCH_SHARE_MESSAGE);
        batchId = arg.getInt(PARAM_BATCH_ID, -1);
        batchOwnerId = arg.getInt(PARAM_BATCH_OWNER_ID, -1);
        isOnlineBatch = arg.getBoolean(PARAM_IS_ONLINE_BATCH, false);
        coownerSettings = arg.getParcelable(PARAM_COOWNER_SETTINGS);
        studentsType = arg.getString(PARAM_STUDENTS_TYPE, AppConstants.StudentsType.CURRENT.getValue());
        isBatchJoinRequest = arg.getBoolean(PARAM_IS_BATCH_JOIN_REQUEST, false);
        courseId = arg.getInt(PARAM_COURSE_ID);
        isOnlineCourse = arg.getBoolean(PARAM_IS_ONLINE_COURSE, false);

        // Online batches and courses use course wording for the empty state. The isActive branch
        // below runs afterwards and overrides the title when isActive is 0.
        if (isOnlineBatch || isOnlineCourse) {
            binding.tvEmptyTitle.setText(getString(R.string.no_students_in_course));
            binding.tvEmptySubtitle.setText(getString(R.string.no_purchase_done_yet));
        }

        // With isActive 0 the title names join requests or inactive students and the subtitle is
        // hidden. updateStudentList rewrites these texts once data arrives.
        if (isActive() == 0) {
            if (isBatchJoinRequest) {
                binding.tvEmptyTitle.setText(getString(R.string.no_student_has_sent_join_request));
            } else {
                binding.tvEmptyTitle.setText(getString(R.string.no_inactive_students_in_batch));
            }
            binding.tvEmptySubtitle.setVisibility(View.GONE);
            binding.tvEmptySubtitle.setText(getString(R.string.no_purchase_done_yet));
        }

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        setupAdapter();

        binding.swipeRefreshLayout.setOnRefreshListener(
                () -> refreshStudents()
        );

        // Loads the next page when the last row becomes visible; with 20 rows, last visible
        // position 19 plus 1 equals 20. The presenter's isLoading and hasMoreItems checks stop
        // duplicate requests, since scrolling fires repeatedly, and stop paging once there is
        // nothing more.
        binding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager.findLastVisibleItemPosition() + 1 == layoutManager.getItemCount()) {
                    if (!presenter.isLoading() && presenter.hasMoreItems()) {
                        fetchStudents(false, studentsType);
                    }
                }
            }

        });
        timer = new Timer();
        // Fragments created with performApi false do not fetch here. Their list stays empty until
        // a swipe refresh, onBatchUpdated or an activity result triggers a load.
        Boolean performApi = getArguments().getBoolean(PARAM_PERFORM_API, false);

        if (performApi && !isDataLoaded()) onRetry();
        setupEmptyActions();
    }

    /**
     * Lets the host change the target batch after creation without reloading. If setUpViews runs
     * afterwards, it overwrites both fields from the arguments.
     */
    public void setBatchCodeAndOwner(String code, int batchOwnerId) {
        this.batchCode = code;
        this.batchOwnerId = batchOwnerId;
    }

    public void setBatchCode(String code) {
        this.batchCode = code;
    }

    /**
     * Injects dependencies first so presenter is non-null, then attaches this view to the
     * presenter, then hands the root to setupRootView. Calling presenter.onAttach before inject
     * would fail on a null presenter.
     */
    public final void attachView(View view) {
        getFragmentComponent().inject(this);
        presenter.onAttach(this);
        setupRootView((ViewGroup)view);
    }

    /**
     * A first call clears the adapter and resets the presenter's paging and has-more flag, so the
     * response starts a fresh list; a later call only asks for the next page. Course fragments
     * fetch by courseId and all others by batchCode, so batchCode must be set for batch screens.
     */
    public void fetchStudents(boolean firstCall, String studentsType) {
        if (firstCall) {
            adapter.clearStudents();
            presenter.resetPagination();
            presenter.setHasMoreItems(true);
        }
        if (isOnlineCourse)
            presenter.fetchCourseStudents(courseId, studentsType);
        else
            presenter.fetchBatchStudents(batchCode, studentsType);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.onDetach();
        }
        listener = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds a batch-screen fragment. performApi, isActive and isJoinRequest are boxed Booleans
     * that are unboxed when stored, so passing null throws a NullPointerException. isActive is
     * stored as 1 or 0 for isActive(). The course id and online-course flag are not written, so
     * they read as 0 and false.
     */
    public static BatchStudentsFragment newInstance(String message,
                                                    String batchCode,
                                                    String batchName,
                                                    int batchId,
                                                    int batchOwnerId,
                                                    boolean isOnlineBatch,
                                                    String studentsTypeArg,
                                                    BatchCoownerSettings coownerSettings,
                                                    Boolean performApi,
                                                    Boolean isActive,
                                                    Boolean isJoinRequest) {
        Bundle args = new Bundle();
        args.putString(PARAM_BATCH_SHARE_MESSAGE, message);
        args.putString(PARAM_BATCH_CODE, batchCode);
        args.putString(PARAM_BATCH_NAME, batchName);
        args.putInt(PARAM_BATCH_ID, batchId);
        args.putInt(PARAM_BATCH_OWNER_ID, batchOwnerId);
        args.putBoolean(PARAM_IS_ONLINE_BATCH, isOnlineBatch);
        args.putString(PARAM_STUDENTS_TYPE, studentsTypeArg);
        args.putBoolean(PARAM_PERFORM_API, performApi);
        args.putBoolean(PARAM_IS_BATCH_JOIN_REQUEST, isJoinRequest);
        args.putInt(PARAM_IS_ACTIVE, isActive ? 1 : 0);
        args.putParcelable(PARAM_COOWNER_SETTINGS, coownerSettings);
        BatchStudentsFragment fragment = new BatchStudentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a course-screen fragment without batch code, name, ids or share message. batchId and
     * batchOwnerId therefore read as -1, canManageStudents returns true, and both share buttons do
     * nothing. fetchStudents uses courseId only when isOnlineCourse is true.
     */
    public static BatchStudentsFragment newCourseInstance(boolean isOnlineCourse,
                                                          int courseId,
                                                          String studentsTypeArg,
                                                          BatchCoownerSettings coownerSettings,
                                                          Boolean performApi,
                                                          Boolean isActive) {
        Bundle args = new Bundle();
        args.putInt(PARAM_COURSE_ID, courseId);
        args.putBoolean(PARAM_IS_ONLINE_COURSE, isOnlineCourse);
        args.putString(PARAM_STUDENTS_TYPE, studentsTypeArg);
        args.putParcelable(PARAM_COOWNER_SETTINGS, coownerSettings);
        args.putBoolean(PARAM_PERFORM_API, performApi);
        args.putInt(PARAM_IS_ACTIVE, isActive ? 1 : 0);
        BatchStudentsFragment fragment = new BatchStudentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates an empty adapter with mode 98 for the CURRENT type and 99 otherwise, then passes it
     * the online-course flag and the permission from canManageStudents. It registers this fragment
     * as listener plus two more listeners. Row clicks open the profile with request code 123, and
     * accept or decline answer a single join request.
     */
    public final void setupAdapter() {
        adapter = new StudentsAdapter(getActivity(), new ArrayList<>(), studentsType.equals(AppConstants.StudentsType.CURRENT.getValue()) ? 98 : 99);
        adapter.setOnlineCourse(isOnlineCourse);
        binding.recyclerView.setAdapter(adapter);
        adapter.setCanManageStudents(canManageStudents());
        adapter.setListener(this);
        adapter.setOnStudentClickListener(new StudentsAdapter.OnStudentClickListener() {
            @Override
            public void onItemClick(StudentBaseModel student) {
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                intent.putExtra("EXTRA_USER_ID", String.valueOf(student.getId()));
                intent.putExtra("EXTRA_OPENED_BATCH_CODE", batchCode);
                startActivityForResult(intent, 123);
            }
        });
        adapter.setOnStudentActionListener(new StudentsAdapter.OnStudentActionListener() {
            @Override
            public void onDeclineRequest(StudentBaseModel student) {
                // Declining sends the student id with false, and the final false keeps it apart
                // from the accept-all call in acceptAllRequests.
                if (listener.hasEditPermission()) {
                    presenter.respondToJoinRequest(
                            batchCode,
                            student.getStudentId(),
                            false,
                            false
                    );
                    try {
                        HashMap<String, Object> eventProperties = new HashMap<>();
                        eventProperties.put("batch_id", batchId);
                        eventProperties.put("batch_name", batchName);
                        eventProperties.put("tutor_id", presenter.getDataManager().getUserId());
                        eventProperties.put("screen_name", "batch");
                        EventLogger.logEvent("batch_add_students_join_request_declined", eventProperties, requireContext());
                    } catch (Exception ex) {
                        FileUtils.logException(ex);
                    }
                }
            }

            @Override
            public void onAcceptRequest(StudentBaseModel student) {
                if (listener.hasEditPermission()) {
                    presenter.respondToJoinRequest(
                            batchCode,
                            student.getStudentId(),
                            true,
                            false
                    );
                    if (presenter.shouldLogEvents()) {
                        try {
                            HashMap<String, Object> eventProperties = new HashMap<>();
                            eventProperties.put("batch_id", batchId);
                            eventProperties.put("batch_name", batchName);
                            eventProperties.put("tutor_id", presenter.getDataManager().getUserId());
                            eventProperties.put("screen_name", "batch");
                            EventLogger.logEvent("batch_add_students_join_request_accepted", eventProperties, requireContext());
                        } catch (Exception ex) {
                            FileUtils.logException(ex);
                        }
                    }
                }
            }
        });
    }

    /**
     * Appends the page rather than replacing rows, because fetchStudents already cleared the
     * adapter on a first call. With rows present, only non-CURRENT types show the share button and
     * batch actions and report the count. With no rows, the empty text is chosen in this order: a
     * search query gives no-results, isActive 0 gives join-request or inactive wording, and
     * otherwise course or add-students wording.
     */
    public final void updateStudentList(StudentListModel.StudentList studentList) {
        adapter.setListener(this);
        adapter.addStudents(studentList.getStudents());
        if (adapter.getItemCount() > 0) {
            if (!studentsType.equals(AppConstants.StudentsType.CURRENT.getValue())) {
                binding.btnShareBatch.setVisibility(View.VISIBLE);
                listener.setBatchActionsVisible(true);
                listener.updateStudentCount(adapter.getItemCount());

            }
            binding.layoutEmpty.setVisibility(View.GONE);
        } else {
            binding.layoutEmpty.setVisibility(View.VISIBLE);
            // Only a null query counts as no search; an empty but non-null query takes the
            // no-results branch.
            if (presenter.getSearchQuery() == null) {
                binding.tvEmptySubtitle.setVisibility(View.VISIBLE);
                if (isActive() == 0) {
                    if (isBatchJoinRequest) {
                        binding.tvEmptyTitle.setText(getString(R.string.no_new_requests));
                        binding.tvEmptySubtitle.setVisibility(View.VISIBLE);
                        // Builds HTML with the batch code in bold between escaped angle brackets.
                        // For example, code AB12 renders as <AB12>, with AB12 bold, between the
                        // two string resources.
                        binding.tvEmptySubtitle.setText(Html.fromHtml(getString(R.string.share_batch_code) + " " + "&lt;<b>" + batchCode + "</b>&gt; " + getString(R.string.with_your_students_to_join_the_batch)));
                        binding.tvShareHint.setText(ViewUtils.formatText(getString(R.string.share_batch_code)));
                        // The WhatsApp button is shown only when organisation settings exist and
                        // their flag equals YES; nothing in this method hides it again.
                        if (!(presenter.getOrgSettings() == null))
                            if (presenter.getOrgSettings().getIsWhatsAppEnabled() == AppConstants.YesNo.YES.getValue())
                                binding.btnWhatsAppShare.setVisibility(View.VISIBLE);
                    } else {
                        binding.tvEmptyTitle.setText(getString(R.string.no_inactive_students_in_batch));
                        binding.tvEmptySubtitle.setVisibility(View.GONE);

                    }
                } else {
                    binding.tvEmptySubtitle.setVisibility(View.VISIBLE);
                    if (isOnlineCourse || isOnlineBatch) {
                        binding.tvEmptyTitle.setText(getString(R.string.no_students_in_course));
                    } else
                        binding.tvEmptyTitle.setText(getString(R.string.add_your_students));
                }
            } else {
                binding.tvEmptyTitle.setText(getString(R.string.no_results_found));
                binding.tvEmptySubtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the empty-state WhatsApp button and the share button. Both send shareMessage through
     * the shared text helper and do nothing when the message is null or empty.
     */
    public final void setupEmptyActions() {
        binding.btnWhatsAppShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBatchMessageFromEmpty();
            }
        });
        binding.btnShareBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBatchMessage();
            }
        });
    }

    public void shareBatchMessage() {
        if (!TextUtils.isEmpty(shareMessage)) {
            Utils.Companion.getInstance().shareText(shareMessage, requireContext());
        }
    }

    public void shareBatchMessageFromEmpty() {
        if (!TextUtils.isEmpty(shareMessage)) {
            Utils.Companion.getInstance().shareText(shareMessage, requireContext());
        }
    }

    /**
     * Grants management when any check passes: no owner id (-1), no co-owner settings, the current
     * user owning the batch, or a YES student-management permission. For example, owner 42 with
     * settings present, current user 7 and permission not YES gives false. The result is read once
     * in setupAdapter, so later owner changes do not reach the adapter.
     */
    public final boolean canManageStudents() {
        if (batchOwnerId == -1) {
            return true;
        } else if (coownerSettings == null) {
            return true;
        } else if (presenter.isCurrentUser(batchOwnerId)) {
            return true;
        } else if (coownerSettings.getStudentManagementPermission() == AppConstants.YesNo.YES.getValue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Implemented by the host activity. hasEditPermission defaults to false, so a host that does
     * not override it blocks onStudentClick, long presses, accept-all and single join-request
     * answers here.
     */
    public interface BatchStudentsListener {
        void setBatchActionsVisible(boolean visible);

        default boolean hasEditPermission() {
            return false;
        }

        void updateStudentCount(int count);

        void refreshBatch();
    }
}
