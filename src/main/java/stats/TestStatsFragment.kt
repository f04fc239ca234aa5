/*
 * Shows the student count and an editable marks list over the students of the BatchStats given to
 * newInstance. Save collects each student's userId and marks into a JSON array and uploads it for
 * the test's batchTestId. On success it toasts and tells the host, when the host implements
 * StatsListener; on failure it toasts an error. Pending uploads are held in disposables and
 * cleared when the view is destroyed.
 */
package stats

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.ui.base.BaseFragment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import databinding.FragmentTestResultsBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import results.StudentMarksAdapter

/**
 * A test that no student has marks in yet: how many students it is for, and their rows, where the
 * tutor enters the marks; saving sends them and the screen loads the changed stats.
 */
class TestStatsFragment : BaseFragment() {

    /** The test performance screen, told when the marks have changed. */
    interface StatsListener {
        fun onStatsChanged()
    }

    private var binding: FragmentTestResultsBinding? = null
    private var listener: StatsListener? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host does not implement StatsListener, and then the change notice is
        // skipped.
        listener = context as? StatsListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTestResultsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        // If the binding, the stats or the test argument is missing, nothing is bound and the save
        // button gets no listener.
        val binding = binding ?: return
        val stats = batchStats ?: return
        val test = arguments?.getParcelable<TestBaseModel>(ARG_TEST) ?: return
        binding.tvSummary.text = getString(R.string.test_no_marks_summary, stats.totalStudents)
        val students = stats.students
        binding.rvMarks.layoutManager = LinearLayoutManager(context)
        binding.rvMarks.adapter = StudentMarksAdapter(students, true)
        binding.btnSaveMarks.setOnClickListener {
            // Without a base activity the click does nothing.
            val dataManager = baseActivity?.dataManager ?: return@setOnClickListener
            val marks = JsonArray()
            // Marks are read at click time from the same student objects the list adapter was
            // given.
            students.forEach { student ->
                marks.add(JsonObject().apply {
                    addProperty("userId", student.userId)
                    addProperty("marks", student.marks)
                })
            }
            // Body shape: {"marks": [{"userId": ..., "marks": ...}, ...]}.
            disposables.add(dataManager.uploadTestMarks(dataManager.getAccessToken(), test.batchTestId, JsonObject().apply { add("marks", marks) })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showToast(R.string.marks_uploaded_successfully_exclamation)
                    listener?.onStatsChanged()
                }, {
                    it.printStackTrace()
                    showToast(R.string.error_please_try_again)
                }))
        }
    }

    override fun onDestroyView() {
        // Clearing before the view goes drops a pending upload, so its callbacks cannot run
        // against a destroyed view; clear leaves disposables usable for a recreated view.
        disposables.clear()
        super.onDestroyView()
        // After this the binding getters see no view, so setUpViews returns early.
        binding = null
    }

    companion object {
        const val TAG = "TestStatsFragment"
        private const val ARG_TEST = "param_test"

        @JvmStatic
        fun newInstance(test: TestBaseModel, batchStats: BatchStats?) = TestStatsFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_TEST, test) }
            // setUpViews returns early when this is null.
            this.batchStats = batchStats
        }
    }

    /** The stats the screen fetched (kept on the fragment as the screen hands them over). */
    private var batchStats: BatchStats? = null
}
