/*
 * Shows the organisation's students as a multi-choice list, ticks the ones passed in, and returns
 * the ticked and unticked students when Done is pressed. onCreate sets up the list and asks the
 * presenter for students. onStudentsLoaded fills the students field and the list in the same
 * order, so a list position is also an index into students. done() reads the ticks back by that
 * index.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.ui.base.BaseActivity;

import java.util.ArrayList;

import javax.inject.Inject;

import databinding.ActivityStudentListBinding;

/**
 * The students a new fee record is for: the organisation's students, those picked before
 * (param_selected_items) ticked. Done returns param_selected_items, param_unselected_items,
 * param_is_al_selected (1 when every student is ticked) and param_selection_text.
 */
public class StudentListActivity extends BaseActivity implements StudentListView {

    @Inject
    public StudentListPresenter<StudentListView> presenter;

    public ActivityStudentListBinding binding;
    /**
     * Kept in list order: each position in listView maps to the same index here.
     */
    private final ArrayList<StudentBaseModel> students = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityStudentListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.text_select_student);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Multiple-choice mode is what lets setItemChecked and isItemChecked hold a tick for each
        // row.
        binding.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        binding.bDone.setOnClickListener(v -> done());
        getActivityComponent().inject(this);
        presenter.onAttach(this);
        presenter.fetchStudents();
    }

    @Override
    public void onStudentsLoaded(ArrayList<StudentBaseModel> loaded) {
        students.clear();
        students.addAll(loaded);
        ArrayList<String> names = new ArrayList<>();
        for (StudentBaseModel student : students) names.add(student.getName());
        binding.listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Earlier picks are matched to the loaded students by id. A picked id that is not in the
        // list ticks nothing.
        ArrayList<StudentBaseModel> before = getIntent().getParcelableArrayListExtra("param_selected_items");
        // Without earlier picks, every row starts unticked.
        if (before == null) return;
        for (int i = 0; i < students.size(); i++) {
            for (StudentBaseModel picked : before) {
                if (picked.getId() == students.get(i).getId()) binding.listView.setItemChecked(i, true);
            }
        }
    }

    public void done() {
        ArrayList<StudentBaseModel> selected = new ArrayList<>();
        ArrayList<StudentBaseModel> unselected = new ArrayList<>();
        for (int i = 0; i < students.size(); i++) {
            (binding.listView.isItemChecked(i) ? selected : unselected).add(students.get(i));
        }
        // With nothing ticked, the screen stays open with a message and sets no result.
        if (selected.isEmpty()) {
            showMessageRes(R.string.student_select);
            return;
        }
        // One pick shows that student's name; more show a count, so three ticked students fill
        // students_selected with 3.
        String text = selected.size() == 1 ? selected.get(0).getName()
                : getString(R.string.students_selected, selected.size());
        // param_is_al_selected is 1 only when no student is left unticked: 5 of 5 ticked gives 1,
        // and 4 of 5 gives 0. param_selected_filters is passed back unchanged from the starting
        // intent.
        setResult(RESULT_OK, new Intent()
                .putParcelableArrayListExtra("param_selected_items", selected)
                .putParcelableArrayListExtra("param_unselected_items", unselected)
                .putExtra("param_is_al_selected", unselected.isEmpty() ? 1 : 0)
                .putExtra("param_selected_filters", getIntent().getStringExtra("param_selected_filters"))
                .putExtra("param_selection_text", text));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}
