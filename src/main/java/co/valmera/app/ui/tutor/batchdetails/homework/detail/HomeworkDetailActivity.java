/*
 * Shows one homework assignment of a batch, with its header, notes, attachments and a paged,
 * searchable, filterable list of students, and lets the user edit it, delete it or change student
 * statuses. onCreate reads the ids from the intent, injects the presenter and wires the views; the
 * presenter then answers through showAssignmentDetail and showStudents. searchText and filterKey
 * are shared state passed to every student fetch, where replace true restarts at the first page
 * and replace false appends the next page. Results from the edit, status and single-student
 * screens trigger reloads, and onDestroy detaches the presenter and disposes the search stream.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.homework.AssignmentDetail;
import co.valmera.app.data.model.homework.AssignmentStudentDetailsModel;
import co.valmera.app.data.model.homework.StatusFilterModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.createupdate.update.EditHomeworkActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.selectStudent.SelectHomeworkStudentActivity;
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity;

import analytics.Analytics;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import databinding.ActivityHomeworkDetailBinding;
import dialogs.ConfirmDialog;
import homework.HomeworkDetailPresenter;
import homework.HomeworkDetailView;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import utils.DateUtils;
import utils.FileUtils;
import utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Serves as the presenter's view, as the click handler for every detail widget and as the listener
 * for both the attachment and student adapters.
 */
public class HomeworkDetailActivity extends BaseActivity implements HomeworkDetailView, View.OnClickListener , AttachmentAdapter.OnAttachmentRemovedListener, StudentAdapter.AttachmentClickListener{

    public int homeworkId;
    public String batchCode;
    public ActivityHomeworkDetailBinding binding;
    /**
     * A null searchText means no search is active and a null filterKey means no status filter;
     * both go into every fetchStudents call.
     */
    public String searchText = null, filterKey = null;
    /**
     * lineCount caches the note line count measured once in showFullDescription, with 0 meaning
     * not yet measured. totalStudents comes from the detail and is forwarded to the status
     * selection screen. selectedFilterPosition is the last applied filter row.
     */
    public int lineCount = 0, totalStudents = 0, selectedFilterPosition = 0;
    public AssignmentDetail assignmentDetail;
    public AttachmentAdapter attachmentAdapter;
    public StudentAdapter studentAdapter;
    /**
     * The filter sheet and its adapter are built only by showStatusFilter when the detail carries
     * filters, so both stay null until then.
     */
    public BottomSheetDialog filterSheet;
    public FilterAdapter filterAdapter;
    public int batchId;
    /**
     * Both are created in setupSearch and stay null if onCreate closes the screen before setup,
     * which is why onDestroy checks for null.
     */
    public CompositeDisposable disposables = null;
    public PublishSubject<String> searchSubject = null;

    /**
     * Set in injectDependencies; it stays null when the required extras are missing.
     */
    @Inject
    public HomeworkDetailPresenter<HomeworkDetailView> presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityHomeworkDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The homework id and batch code are both required, while the batch id falls back to 0.
        // Without them the screen closes before injection and setup, so the presenter is never
        // attached.
        if (!getIntent().hasExtra("PARAM_HOMEWORK_ID") || !getIntent().hasExtra("PARAM_BATCH_CODE")) {
            finish();
            showToast(getString(R.string.error_loading_homework_try_again));
        } else {
            homeworkId = getIntent().getIntExtra("PARAM_HOMEWORK_ID", 0);
            batchCode = getIntent().getStringExtra("PARAM_BATCH_CODE");
            batchId = getIntent().getIntExtra("PARAM_BATCH_ID", 0);
            // Injection must come before setupViews, because setupViews starts presenter fetches
            // straight away.
            injectDependencies();
            setupViews();
        }
    }

    public final void setupSearch() {

        binding.searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));
        searchSubject = PublishSubject.create();
        disposables = new CompositeDisposable();
        // Each text change is pushed into the subject, and only text left unchanged for 750 ms
        // reaches applySearch. For example, typing "ab" quickly gives one search, for "ab".
        // Results are observed on the main thread because applySearch changes views.
        disposables.add(searchSubject.debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> applySearch(s), throwable -> throwable.printStackTrace())
        );
        // Returning false from onSearchClosed lets the SearchView carry out its own close.
        binding.searchView.setOnCloseListener(() -> onSearchClosed());

        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; the search
                // itself runs from text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the query also emits, with empty text, which applySearch treats as
                // ending the search.
                searchSubject.onNext(newText);
                return true;
            }
        });

        binding.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.tvSearchLabel.setVisibility(View.GONE);
            }
        });

        binding.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isfocus) {
                // Only when focus is lost with an empty query does the view collapse back to its
                // icon and bring the label back.
                if (!isfocus) {
                    if (binding.searchView.getQuery().toString().isEmpty()) {
                        binding.searchView.onActionViewCollapsed();
                        binding.tvSearchLabel.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Non-empty text hides the header and both details sections so the results fill the screen,
     * while empty text restores the header and the details row. Either way the first page is
     * refetched with the current filter. The throws clause lets this serve as the RxJava consumer
     * lambda.
     */
    private void applySearch(String searchText) throws Exception {
        if (!TextUtils.isEmpty(searchText)) {
            this.searchText = searchText;
            binding.headerLayout.headerContainer.setVisibility(View.GONE);
            binding.rlViewDetails.setVisibility(View.GONE);
            binding.llDetails.setVisibility(View.GONE);
            presenter.fetchStudents(true, homeworkId, searchText, filterKey);
        } else {
            // Reset to null rather than an empty string, because showStudents shows the no-results
            // panel only while searchText is non-null.
            this.searchText = null;
            binding.headerLayout.headerContainer.setVisibility(View.VISIBLE);
            binding.rlViewDetails.setVisibility(View.VISIBLE);
            binding.llDetails.setVisibility(View.GONE);
            presenter.fetchStudents(true, homeworkId, null, filterKey);
        }
    }

    /**
     * Returning false lets the SearchView clear and iconify itself after the label is restored.
     */
    private boolean onSearchClosed() {
        binding.tvSearchLabel.setVisibility(View.VISIBLE);
        return false;
    }

    public final void setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(getString(R.string.assignment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The adapters are created before the first fetches because presenter callbacks write straight
     * into them.
     */
    public final void setupViews() {
        setupToolbar();
        setupSearch();
        ViewCompat.setNestedScrollingEnabled(binding.rvAttachments, false);
        // The attachment adapter gets the batch id and homework id as strings, with no second id.
        attachmentAdapter = new AttachmentAdapter(this, new ArrayList<>(), String.valueOf(batchId),this);
        attachmentAdapter.setIds(String.valueOf(homeworkId), null);
        binding.rvAttachments.setLayoutManager(new LinearLayoutManager(this));
        binding.rvAttachments.setAdapter(attachmentAdapter);
        studentAdapter = new StudentAdapter(this, homeworkId, new ArrayList<>(), this);
        binding.rvStudents.setLayoutManager(new LinearLayoutManager(this));
        binding.rvStudents.setAdapter(studentAdapter);
        // Scroll-driven paging: each scroll compares the last visible row with the adapter size.
        binding.rvStudents.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    // Despite its name, this holds the last visible position. With 20 rows,
                    // position 19 plus 1 equals 20 and triggers a fetch, unless a load is already
                    // running or the presenter reports no more pages.
                    int visibleItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    int recyclerViewItemCount = recyclerView.getAdapter().getItemCount();

                    // Load the next page once the last row is visible
                    if (visibleItemCount + 1 == recyclerViewItemCount && !presenter.isLoading() && presenter.hasMore()) {
                        presenter.fetchStudents(false, homeworkId, searchText, filterKey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The detail and the first student page are requested together with replace true.
        presenter.fetchAssignmentDetail(homeworkId, batchCode);
        presenter.fetchStudents(true, homeworkId, searchText, filterKey);
        setClickListeners();
    }

    public final void setClickListeners() {
        binding.btnEditStatus.setOnClickListener(this);
        binding.tvReadMore.setOnClickListener(this);
        binding.rlViewDetails.setOnClickListener(this);
        binding.rlHideDetails.setOnClickListener(this);
        binding.tvReadLess.setOnClickListener(this);
        binding.tvAttachmentViewLess.setOnClickListener(this);
        binding.tvFilter.setOnClickListener(this);
        binding.layoutSearch.setOnClickListener(this);
        binding.tvAttachmentViewMore.setOnClickListener(this);
    }

    /**
     * onAttach runs before setupViews issues any fetch, so presenter callbacks have a view to
     * reach.
     */
    public final void injectDependencies() {
        getActivityComponent().inject(this);
        presenter.onAttach(this);
    }

    @Override
    public void showStudents(boolean replace, AssignmentStudentDetailsModel assignmentStudentDetailsModel) {
        if (assignmentStudentDetailsModel.getStudents() != null && assignmentStudentDetailsModel.getStudents().size() > 0) {
            if (replace) {
                binding.llNoResults.setVisibility(View.GONE);
                binding.llStudents.setVisibility(View.VISIBLE);
                // The count shown is the server's total, not the number of rows loaded so far.
                binding.tvStudentsCount.setText(getString(R.string.students_count, assignmentStudentDetailsModel.getTotalStudents()));
                studentAdapter.setStudents(assignmentStudentDetailsModel.getStudents());
            } else {
                studentAdapter.addStudents(assignmentStudentDetailsModel.getStudents());
            }
        } else {
            if (replace && searchText != null) {
                binding.llNoResults.setVisibility(View.VISIBLE);
                binding.llStudents.setVisibility(View.GONE);
            } else {
                binding.llNoResults.setVisibility(View.GONE);
                binding.llStudents.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showAssignmentDetail(AssignmentDetail assignmentDetail) {
        this.assignmentDetail = assignmentDetail;
        binding.ivFilter.setColorFilter(ContextCompat.getColor(getContext2(), R.color.colorSecondaryText));
        binding.filterIndicator.setVisibility(View.INVISIBLE);
        filterKey = null;
        if (assignmentDetail.getFilters() != null) {
            showStatusFilter(assignmentDetail.getFilters());
        }
        // Status editing is enabled only when isApproveAssignment equals 1.
        if(assignmentDetail.isApproveAssignment() == 1){
            binding.btnEditStatus.setEnabled(true);
        }else{
            binding.btnEditStatus.setEnabled(false);
        }
        binding.headerLayout.tvStatus.setText(assignmentDetail.getStatus());
        binding.headerLayout.tvTopic.setText(assignmentDetail.getTopic());
        binding.headerLayout.tvTutorName.setText(getString(R.string.by_person, assignmentDetail.getTutorName()));
        // -1 marks a missing submission date; the date text and the closed banner are then left as
        // they were.
        if (assignmentDetail.getSubmissionDate() != -1) {
            binding.headerLayout.tvSubmissionDate.setText(DateUtils.INSTANCE.formatDate(assignmentDetail.getSubmissionDate()));
            // The closed banner shows when the date has passed and late submission is not 1. For
            // example, a date of yesterday with late 0 shows it, and the same date with late 1
            // hides it.
            if (assignmentDetail.getSubmissionDate() < System.currentTimeMillis() && assignmentDetail.getLateSubmission() != 1) {
                binding.llSubmissionClosed.setVisibility(View.VISIBLE);
            } else {
                binding.llSubmissionClosed.setVisibility(View.GONE);
            }
        }
        // Notes and attachments must both be non-null, or the whole details area stays hidden.
        if (assignmentDetail.getNotes() != null && assignmentDetail.getAttachments() != null) {

            // The details row appears when either notes or attachments exist, but the expanded
            // section stays hidden until the row is tapped.
            if (TextUtils.isEmpty(assignmentDetail.getNotes()) && assignmentDetail.getAttachments().isEmpty()) {
                binding.rlViewDetails.setVisibility(View.GONE);
                binding.llDetails.setVisibility(View.GONE);
            } else {
                binding.rlViewDetails.setVisibility(View.VISIBLE);
                binding.llDetails.setVisibility(View.GONE);
                if (TextUtils.isEmpty(assignmentDetail.getNotes())) {
                    binding.llNotes.setVisibility(View.GONE);
                } else {
                    binding.llNotes.setVisibility(View.VISIBLE);
                    binding.tvNotes.setText(assignmentDetail.getNotes().trim());
                }
            }

            if (assignmentDetail.getAttachments() != null) {
                if (assignmentDetail.getAttachments().size() < 1) {
                    binding.llAttachments.setVisibility(View.GONE);
                } else {
                    binding.llAttachments.setVisibility(View.VISIBLE);
                    binding.tvAttachmentsCount.setText(getString(R.string.attachments_counts, assignmentDetail.getAttachments().size()));
                    binding.tvAttachmentViewMore.setVisibility(View.VISIBLE);
                    binding.tvAttachmentViewLess.setVisibility(View.GONE);
                    // With fewer than 3 attachments the view more and view less links and the
                    // divider are hidden. For example, 2 attachments hide them, while 3 keep "view
                    // more".
                    if (assignmentDetail.getAttachments().size() < 3) {
                        binding.tvAttachmentViewMore.setVisibility(View.GONE);
                        binding.tvAttachmentViewLess.setVisibility(View.GONE);
                        binding.viewAttachmentDivider.setVisibility(View.GONE);
                    }
                    // Clearing first means a reload replaces the list instead of duplicating it,
                    // and each load starts collapsed.
                    attachmentAdapter.clear();
                    attachmentAdapter.setExpanded(false);
                    attachmentAdapter.addAttachments(assignmentDetail.getAttachments());
                }
            }
        } else {
            binding.rlViewDetails.setVisibility(View.GONE);
            binding.llDetails.setVisibility(View.GONE);
        }

        if(assignmentDetail.getLateSubmission() == 1){
            binding.headerLayout.tvLateSubmission.setVisibility(View.VISIBLE);
        }else{
            binding.headerLayout.tvLateSubmission.setVisibility(View.GONE);
        }
        // -1 means the total is unknown, and the previous totalStudents is kept.
        if (assignmentDetail.getTotalStudents() != -1) {
            totalStudents = assignmentDetail.getTotalStudents();
        }
    }

    @Override
    public void onFinishRequested() {
        finishWithResult();
    }

    @Override
    public void onAssignmentDeleted() {
        // The topic comes from the loaded detail, when it has loaded.
        trackEvent("Assignment_deleted", batchCode, batchId, assignmentDetail != null ? assignmentDetail.getTopic() : null);
        // The event is logged before finishing, while batch data and the topic are still at hand.
        showToast(getString(R.string.assignment_deleted));
        finishWithResult();
    }

    public void showLessAttachments() {
        // Shows "view more" and collapses the adapter; showMoreAttachments below does the reverse.
        binding.tvAttachmentViewMore.setVisibility(View.VISIBLE);
        binding.tvAttachmentViewLess.setVisibility(View.GONE);
        attachmentAdapter.setExpanded(false);
    }

    public void showMoreAttachments() {
        binding.tvAttachmentViewMore.setVisibility(View.GONE);
        binding.tvAttachmentViewLess.setVisibility(View.VISIBLE);
        attachmentAdapter.setExpanded(true);
    }

    /**
     * The status selection screen gets the homework id, the total student count and an approve
     * flag of true. Its result returns under request code 130.
     */
    public void openSelectStudents() {
        Intent intent = new Intent(this, SelectHomeworkStudentActivity.class);
        intent.putExtra("EXTRA_HOMEWORK_ID", homeworkId);
        intent.putExtra("EXTRA_TOTAL_STUDENTS_COUNT", totalStudents);
        intent.putExtra("EXTRA_IS_APPROVE", true);
        startActivityForResult(intent, 130);
    }

    public void hideDescription() {
        binding.rlViewDetails.setVisibility(View.VISIBLE);
        binding.llDetails.setVisibility(View.GONE);
    }

    public void collapseNotes() {
        // Restores the two-line ellipsized view that showFullDescription applies to long notes;
        // expandNotes removes the line limit.
        binding.tvNotes.setEllipsize(TextUtils.TruncateAt.END);
        binding.tvNotes.setMaxLines(2);
        binding.tvReadLess.setVisibility(View.GONE);
        binding.tvReadMore.setVisibility(View.VISIBLE);
    }

    public void expandNotes() {
        binding.tvNotes.setEllipsize(null);
        binding.tvNotes.setMaxLines(Integer.MAX_VALUE);
        binding.tvReadLess.setVisibility(View.VISIBLE);
        binding.tvReadMore.setVisibility(View.GONE);
    }

    public void expandSearch() {
        // Acts only while the search is iconified, so a tap on the search area while it is open
        // does nothing.
        if (binding.searchView.isIconified()) {
            binding.tvSearchLabel.setVisibility(View.GONE);
            binding.searchView.setIconified(false);
        }
    }

    public void showFilterSheet() {
        // Restores the last applied row, so a choice made and then closed without Apply is
        // discarded. Before filters load, both fields are null and nothing happens.
        if (filterAdapter != null) filterAdapter.setSelectedPosition(selectedFilterPosition);
        if (filterSheet != null) filterSheet.show();
    }

    public void showFullDescription() {
        binding.rlViewDetails.setVisibility(View.GONE);
        binding.llDetails.setVisibility(View.VISIBLE);
        // The line count is only known after layout; collapse long notes to two lines then
        binding.tvNotes.post(new Runnable() {
            @Override
            public void run() {
                // Measured only on the first open. Later opens skip this and keep whatever line
                // limit tvNotes already has. For example, 5 lines show "read more" and truncate to
                // 2, while 2 lines hide "read more".
                if (lineCount == 0) {
                    lineCount = binding.tvNotes.getLineCount();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lineCount > 2) {
                                binding.tvReadMore.setVisibility(View.VISIBLE);
                                binding.tvNotes.setMaxLines(2);
                                binding.tvNotes.setEllipsize(TextUtils.TruncateAt.END);
                            } else {
                                binding.tvReadMore.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });

    }

    public final void showDeleteDialog() {
        // A positive click asks the presenter to delete, and success comes back through
        // onAssignmentDeleted. A negative click does nothing here.
        new ConfirmDialog(this, 4, R.drawable.ic_delete_dialog, getString(R.string.delete_assignment),
                getString(R.string.assignment_will_be_deleted), getString(R.string.delete),
                new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositiveClick(int from) {
                        presenter.deleteAssignment(homeworkId);
                    }

                    @Override
                    public void onNegativeClick(int from) {
                    }
                }, true, getString(R.string.cancel), true).show();
    }

    /**
     * Builds the event properties and adds the tutor id only for tutors. Any exception, including
     * one from the data manager, is logged through FileUtils and not rethrown, so tracking never
     * interrupts the caller.
     */
    public final void trackEvent(String event, String batchCode, int batchId, String name) {
        HashMap<String, Object> properties = new HashMap<>();
        try {
            properties.put("batchId", batchId);
            properties.put("batchCode", batchCode);
            properties.put("assignmentName", name);
            if (presenter.isTutor()) {
                properties.put("tutorId", presenter.getDataManager().getTutorId());
            }
            Analytics.INSTANCE.logEvent(event, properties, this);

        } catch (Exception e) {
            FileUtils.logException(e);
        }
    }

    @Override
    public void openStudentHomework(int hwStudentId) {
        // Opens one student's homework with the homework id, batch id and that student's homework
        // id; the result returns under 2555.
        startActivityForResult(new Intent(this, StudentHwActivity.class).putExtra("PARAM_HW_ID", homeworkId)
                        .putExtra("PARAM_BATCH_ID", batchId).putExtra("PARAM_STUDENT_HW_ID", hwStudentId),
                2555);
    }

    public final void finishWithResult() {
        // RESULT_OK tells the opening screen that this assignment may have changed or been
        // deleted.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 920 for edit, 130 for status selection and 2555 for a single student's
        // homework each reload the detail and the first page of students on success. These reloads
        // keep the current search but pass no filter, since the detail reload clears filterKey.
        if (requestCode == 920) {
            // Only RESULT_OK triggers a reload; a cancelled result changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                presenter.fetchAssignmentDetail(homeworkId, batchCode);
                presenter.fetchStudents(true, homeworkId, searchText, null);
            }
        } else if (requestCode == 130) {
            if (resultCode == Activity.RESULT_OK) {
                showToast(getString(R.string.assignment_status_saved));
                presenter.fetchAssignmentDetail(homeworkId, batchCode);
                presenter.fetchStudents(true, homeworkId, searchText, null);
            }
        } else if (requestCode == 2555) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.fetchAssignmentDetail(homeworkId, batchCode);
                presenter.fetchStudents(true, homeworkId, searchText, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click registered in setClickListeners by view id.
        switch (v.getId()) {
            case R.id.btn_edit_status:
                openSelectStudents();
                break;

            case R.id.tv_read_less:
                collapseNotes();
                break;

            case R.id.tv_read_more:
                expandNotes();
                break;

            case R.id.rlHideDetails:
                hideDescription();
                break;

            case R.id.layout_search:
                expandSearch();
                break;

            case R.id.tvFilter:
                showFilterSheet();
                break;

            case R.id.rlViewDetails:
                showFullDescription();
                break;

            case R.id.tv_attachment_view_more:
                showMoreAttachments();
                break;

            case R.id.tv_attachment_view_less:
                showLessAttachments();
                break;
        }
    }

    /**
     * Builds a new bottom sheet on every detail load, replacing the previous sheet and adapter; a
     * new adapter starts without the previously applied selection. Position 0 is treated as "no
     * filter" throughout the sheet.
     */
    public final void showStatusFilter(ArrayList<StatusFilterModel> filterList) {
        filterSheet = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.layout_status_filter_bottom_sheet, null);
        TextView tvClear = sheetView.findViewById(R.id.tv_clear);
        ImageView ivClose = sheetView.findViewById(R.id.iv_close);
        Button btnApply = sheetView.findViewById(R.id.btn_apply);
        RecyclerView rvFilters = sheetView.findViewById(R.id.rv_filters);
        rvFilters.setLayoutManager(new LinearLayoutManager(this));
        filterAdapter = new FilterAdapter(filterList, new FilterAdapter.FilterSelectionListener() {
            @Override
            public void onFilterSelected(int position) {
                // Picking position 0 gives the clear link its first colour pair, and any other row
                // gives it the second, marking that there is something to clear.
                if (position == 0) {
                    ImageLoader.setTextColor(tvClear, "#E5E5E5", "#E5E5E5");
                } else {
                    ImageLoader.setTextColor(tvClear, "#009AE0", "#009AE0");
                }
            }
        });
        rvFilters.setAdapter(filterAdapter);
        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear only resets the selection inside the sheet; nothing is fetched until
                // Apply.
                filterAdapter.setSelectedPosition(0);
                ImageLoader.setTextColor(tvClear, "#E5E5E5", "#E5E5E5");
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterSheet.dismiss();
            }
        });
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Apply does nothing while the adapter has no selection.
                StatusFilterModel selectedFilter = filterAdapter.getSelectedFilter();
                if (selectedFilter != null) {
                    // Remembered so that reopening the sheet shows the applied choice.
                    selectedFilterPosition = filterAdapter.getSelectedPosition();
                    // Position 0 drops filterKey and restores the plain icon. Any other row takes
                    // its key and marks the icon and indicator as active. The first page is then
                    // refetched with the current search.
                    if (filterAdapter.getSelectedPosition() == 0) {
                        binding.ivFilter.setColorFilter(ContextCompat.getColor(getContext2(), R.color.colorSecondaryText));
                        binding.filterIndicator.setVisibility(View.INVISIBLE);
                        filterKey = null;
                    } else {
                        binding.ivFilter.setColorFilter(ContextCompat.getColor(getContext2(), R.color.colorPrimary));
                        binding.filterIndicator.setVisibility(View.VISIBLE);
                        filterKey = selectedFilter.getKey();
                    }
                    presenter.fetchStudents(true, homeworkId, searchText, filterKey);
                    filterSheet.dismiss();
                }
            }
        });
        // The sheet is only prepared here; showFilterSheet displays it.
        filterSheet.setContentView(sheetView);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The presenter and disposables are null when onCreate closed the screen early, hence the
        // checks. Disposing ends the debounced search subscription, so a pending search cannot
        // reach applySearch after destroy.
        if (presenter != null) {
            presenter.onDetach();
        }
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the edit and delete options handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.option_edit) {
            // Edit clicks are tracked only for tutors, while delete clicks are tracked for every
            // user. Edit results return under 920.
            if (presenter.isTutor()) {
                trackEvent("Assignment_edit status click", batchCode, batchId, assignmentDetail != null ? assignmentDetail.getTopic() : null);
            }
            Intent intent = new Intent(this, EditHomeworkActivity.class);
            intent.putExtra("PARAM_BATCH_CODE", batchCode);
            intent.putExtra("PARAM_HOMEWORK_ID", homeworkId);
            intent.putExtra("PARAM_BATCH_ID", batchId);
            startActivityForResult(intent, 920);
            return true;
        }else if (item.getItemId() == R.id.option_delete) {
            trackEvent("Assignment_delete click", batchCode, batchId, assignmentDetail != null ? assignmentDetail.getTopic() : null);
            showDeleteDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUpdateSuccess(boolean assignmentEdited) {
        showToast(getString(R.string.assignment_updated_successfully));
        presenter.fetchAssignmentDetail(homeworkId, batchCode);
    }

    @Override
    public void onAttachmentClicked(Attachment attachment) {

    }
}
