/*
 * Loads the students of one batch and lets the user pick some of them in a child multi-select
 * screen, then hands the picks to the host activity. onAttach requires the host to implement
 * OnStudentsSelectedListener. onCreateView inflates the binding, injects the presenter and
 * attaches this view to it. Once setUpViews runs, the presenter is asked for the batch's students
 * and answers through showStudents. showStudents adds the selector child and fills it only after
 * the child reports it is ready. Submitting filters the selected items and sends them to the
 * listener, or shows a toast when none is selected.
 */
package app.ui.studentselect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.ui.base.BaseFragment;

import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.studentlist.StudentListModel;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.utils.multiitemselector.MultiItemSelectFragment;

import databinding.FragmentStudentSelectionBinding;

import java.util.ArrayList;

import javax.inject.Inject;

public class StudentSelectionFragment extends BaseFragment
        implements StudentSelectionView {

    public static final String TAG = StudentSelectionFragment.class.getSimpleName();

    /**
     * Key under which newInstance stores the batch code and setUpViews reads it back.
     */
    private static final String PARAM_BATCH_CODE = "PARAM_BATCH_CODE";

    /**
     * Null until setupView injects it, so no presenter call may come before onCreateView.
     */
    @Inject
    public StudentSelectionPresenter<StudentSelectionView> presenter;

    public FragmentStudentSelectionBinding binding;

    /**
     * The host activity; set in onAttach and cleared on detach and destroy, so it is only usable
     * while attached.
     */
    public OnStudentsSelectedListener listener;

    /**
     * Null until showStudents runs; each addSelectorFragment call replaces it with a new child.
     */
    public MultiItemSelectFragment studentSelector;

    public StudentSelectionFragment() {
    }

    /**
     * The batch code travels in the arguments Bundle, so it survives the fragment being re-created
     * by the system.
     */
    public static StudentSelectionFragment newInstance(String batchCode) {
        StudentSelectionFragment fragment = new StudentSelectionFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_BATCH_CODE, batchCode);
        fragment.setArguments(args);
        return fragment;
    }

    /* Android Lifecycles */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails the attach with a RuntimeException.
        if (context instanceof OnStudentsSelectedListener) {
            listener = (OnStudentsSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentStudentSelectionBinding.inflate(inflater, container, false);
        setupView(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /* Setups */
    public final void setupView(View root) {
        // Injection must come first: presenter is null until this call fills it.
        getActivityComponent().inject(this);
        presenter.attachView(this);
        setupRootView((ViewGroup) root);
    }

    private void populateStudents(StudentListModel.StudentList students) {
        // The items must be StudentBaseModel instances, because getSelectedStudents casts each
        // selected item back to that type.
        studentSelector.setItems(students.getStudents());
        studentSelector.notifyItemsChanged();
    }

    public final void addSelectorFragment() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Starts with an empty list; the students arrive later through populateStudents.
        studentSelector = MultiItemSelectFragment.newInstance(new ArrayList<>(), getString(R.string.save_and_continue), true);
        studentSelector.setOnSubmitListener(this::submitSelection);
        fragmentTransaction.add(R.id.frame_layout, studentSelector, MultiItemSelectFragment.TAG).addToBackStack(MultiItemSelectFragment.TAG);
        fragmentTransaction.commit();
    }

    /**
     * Keeps the input order; for example, three items with the second and third selected give a
     * list of those two. A selected item that is not a StudentBaseModel throws ClassCastException.
     */
    public final ArrayList<StudentBaseModel> getSelectedStudents(ArrayList<Selectable> list) {
        ArrayList<StudentBaseModel> selectedStudents = new ArrayList<>();
        for (Selectable student : list) {
            if (student.isSelected()) {
                selectedStudents.add((StudentBaseModel) student);
            }
        }
        return selectedStudents;
    }


    private void submitSelection() {
        // Null items or no selection only shows a toast. Otherwise the filter runs again to build
        // the list for the listener.
        if (studentSelector.getItems() == null ||
                getSelectedStudents(studentSelector.getItems()).isEmpty()) {
            showToast(getString(R.string.select_at_least_one_student_double_exclamation));
        } else {
            listener.onStudentsSelected(getSelectedStudents(studentSelector.getItems()));
        }
    }

    @Override
    public void setUpViews(View view) {
        // Assumes the fragment was made by newInstance; without arguments, getArguments returns
        // null here.
        presenter.loadStudents(getArguments().getString(PARAM_BATCH_CODE));
    }

    @Override
    public void showStudents(StudentListModel.StudentList students) {
        addSelectorFragment();
        // commit is asynchronous, so the child has no view yet; filling the items waits for its
        // ready callback.
        studentSelector.setOnReadyListener(() -> populateStudents(students));
    }

    @Override
    public void showLoading() {
        // binding exists only after onCreateView, so loading callbacks must not arrive before it.
        binding.layoutProgress.progressBar.setVisibility(View.VISIBLE);
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        binding.layoutProgress.progressBar.setVisibility(View.GONE);
        super.hideLoading();
    }

    /* Listener */
    public interface OnStudentsSelectedListener {
        /**
         * submitSelection only calls this with a non-empty list.
         */
        void onStudentsSelected(ArrayList<StudentBaseModel> students);
    }
}
