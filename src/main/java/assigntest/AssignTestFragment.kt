/*
 * Builds the first step of a test and hands the test to the host activity, which must implement
 * AssignTestListener. newInstance packs the test, selected batch, edit flag and student count into
 * arguments, which setUpViews reads back. When editing, Next passes the test on untouched. For a
 * new test, Next checks the name and marks, fills them and the type into the test, and calls the
 * listener's setters before onTestLoaded.
 */
package assigntest

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.base.BaseFragment
import constants.AppConstants
import databinding.FragmentAssignTestBinding

/**
 * The first step of a test: the batch it is for, its kind (a class test whose marks the tutor
 * enters, an online test, or a practice paper), its name and maximum marks. Next hands the test on to the screen's next step. When
 * editing, the test's name and marks are shown as they are, with its students' count.
 */
class AssignTestFragment : BaseFragment() {

    /** The create and update test screens. */
    interface AssignTestListener {
        /**
         * On a new test this comes last, after the setters below, so the host already holds the
         * batch, type and marks.
         */
        fun onTestLoaded(test: TestBaseModel)
        /**
         * Empty default bodies let a host implement only onTestLoaded.
         */
        fun setTestType(type: Int) {}
        fun setMaxMarks(marks: Double) {}
        fun setSelectedBatch(batch: BatchBaseModel) {}
    }

    private var binding: FragmentAssignTestBinding? = null
    private var listener: AssignTestListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener leaves this null, and Next then does
        // nothing.
        listener = context as? AssignTestListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentAssignTestBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        val binding = binding ?: return
        val args = arguments ?: return
        // With no test argument a fresh TestBaseModel is filled in, and that same object goes to
        // onTestLoaded.
        val test = args.getParcelable<TestBaseModel>(ARG_TEST) ?: TestBaseModel()
        val batch = args.getParcelable<BatchBaseModel>(ARG_BATCH)
        val isUpdate = args.getBoolean(ARG_UPDATE)
        // The selected batch's name wins; with no batch, the test's stored batch name is shown.
        binding.tvBatchName.text = batch?.name ?: test.batchName
        if (isUpdate) {
            binding.etTestName.setText(test.name)
            binding.etMaxMarks.setText(test.maxMarks.toString())
            // Name, marks and type cannot change when editing, which is why Next then hands the
            // test on as it came.
            binding.etTestName.isEnabled = false
            binding.etMaxMarks.isEnabled = false
            binding.rgTestType.visibility = View.GONE
            binding.tvStudents.text = getString(R.string.test_students_count, args.getInt(ARG_STUDENTS))
        } else {
            binding.tvStudents.visibility = View.GONE
        }
        binding.btnNext.setOnClickListener {
            if (isUpdate) {
                listener?.onTestLoaded(test)
                return@setOnClickListener
            }
            val name = binding.etTestName.text.toString().trim()
            // A non-number gives null: "abc" gives null and "0" gives 0.0, both refused below,
            // while "25.5" passes.
            val maxMarks = binding.etMaxMarks.text.toString().trim().toDoubleOrNull()
            when {
                // The checks run in order, so only the first failing field shows an error.
                name.isEmpty() -> binding.etTestName.error = getString(R.string.enter_test_name)
                maxMarks == null || maxMarks <= 0 -> binding.etMaxMarks.error = getString(R.string.enter_max_marks)
                else -> {
                    test.name = name
                    test.maxMarks = maxMarks
                    // Any button but online or practice, or none checked, gives Offline.
                    test.testType = when (binding.rgTestType.checkedRadioButtonId) {
                        binding.rbOnline.id -> AppConstants.TestType.Online.value
                        binding.rbPractice.id -> AppConstants.TestType.Practice.value
                        else -> AppConstants.TestType.Offline.value
                    }
                    // With no selected batch, setSelectedBatch is not called.
                    batch?.let { listener?.setSelectedBatch(it) }
                    listener?.setTestType(test.testType)
                    listener?.setMaxMarks(maxMarks)
                    listener?.onTestLoaded(test)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        const val TAG = "AssignTestFragment"
        private const val ARG_TEST = "param_test"
        private const val ARG_BATCH = "param_batch"
        private const val ARG_UPDATE = "param_is_update"
        private const val ARG_STUDENTS = "param_students_in_test"

        @JvmStatic
        fun newInstance(test: TestBaseModel?, batches: ArrayList<BatchBaseModel>?, selectedBatch: BatchBaseModel?,
                        isUpdate: Boolean, studentsInTest: Int) = AssignTestFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_TEST, test)
                putParcelable(ARG_BATCH, selectedBatch)
                putBoolean(ARG_UPDATE, isUpdate)
                // The count is shown only when editing.
                putInt(ARG_STUDENTS, studentsInTest)
            }
        }
    }
}
