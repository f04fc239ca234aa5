/*
 * Shows a test's results from the stats its host activity holds, not from the arguments.
 * setUpViews reads the stats through ResultsListener and the test and online flag from the
 * arguments, then fills a summary line and a StudentMarksAdapter. When marks are editable, the
 * adapter edits the stats' own student list, and the save button sends that same list to the host.
 * If the host is not a ResultsListener, or the stats or the test are missing, the screen is left
 * unfilled.
 */
package results

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentTestResultsBinding

/**
 * A test's results: how many students appeared, the average and highest marks, and each student's
 * marks. For a test whose marks the tutor enters (not online), a tutor with the test permission
 * changes the marks and saves them.
 */
class TestResultsFragment : BaseFragment() {

    /** The test performance screen: it holds the stats and sends the marks. */
    interface ResultsListener {
        /**
         * This fragment calls it with the edited student list, 0 for params, true for
         * fragCallServer and the ids of every listed student.
         */
        fun uploadStudentMarks(test_id: Int, params: Int, studentMarks: ArrayList<StudentMarks>, fragCallServer: Boolean, allStudentIds: HashSet<Int>)
        fun refreshStats()
        fun showStats()
        fun getBatchStats(): BatchStats?
        fun saveSectionMarks(currentPosition: Int, sections: ArrayList<TestSections>, subSectionGivenMarks: Int)
        fun hasTestPermission(): Boolean
        fun checkPremium(): Boolean
    }

    private var binding: FragmentTestResultsBinding? = null
    private var listener: ResultsListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host activity does not implement ResultsListener; every use below is then
        // skipped or treated as false.
        listener = context as? ResultsListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTestResultsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        val binding = binding ?: return
        val stats = listener?.getBatchStats() ?: return
        val test = arguments?.getParcelable<TestBaseModel>(ARG_TEST) ?: return
        // Missing arguments count as not online.
        val isOnline = arguments?.getBoolean(ARG_ONLINE) ?: false
        // All three marks figures go through formatMarks, so whole values show without ".0".
        binding.tvSummary.text = getString(R.string.test_results_summary, stats.appearedStudents, stats.totalStudents,
            StudentMarksAdapter.formatMarks(stats.averageMarks), StudentMarksAdapter.formatMarks(stats.highestMarks),
            StudentMarksAdapter.formatMarks(stats.maxMarks))
        // A null listener gives false, so the marks stay read-only.
        val editable = !isOnline && listener?.hasTestPermission() == true
        val students = stats.students
        binding.rvMarks.layoutManager = LinearLayoutManager(context)
        binding.rvMarks.adapter = StudentMarksAdapter(students, editable)
        binding.btnSaveMarks.visibility = if (editable) View.VISIBLE else View.GONE
        binding.btnSaveMarks.setOnClickListener {
            // Nothing is sent unless checkPremium returns true.
            if (listener?.checkPremium() == true) {
                listener?.uploadStudentMarks(test.batchTestId, 0, students, true, students.map { it.userId }.toHashSet())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        const val TAG = "TestResultsFragment"
        /**
         * Argument keys shared by newInstance and setUpViews.
         */
        private const val ARG_TEST = "param_test"
        private const val ARG_ONLINE = "param_is_online"

        @JvmStatic
        fun newInstance(batchStats: BatchStats?, test: TestBaseModel, isOnline: Boolean) = TestResultsFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_TEST, test)
                putBoolean(ARG_ONLINE, isOnline)
            }
        }
    }
}
