/*
 * Starts with one section row in llSections, and each tap on add appends another. Done reads every
 * row in order and stops with a toast at the first row with an empty name or non-integer marks;
 * otherwise it sums the marks, shows the total and calls onSectionsChanged with true. Both
 * listener methods have empty defaults, so a host overrides only what it uses; onTestSectionsSet
 * is not called here.
 */
package stepintro

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentStepIntroBinding
import databinding.ItemTestSectionBinding

/**
 * Defining a test's sections (the org's define-test step): each a name and whole marks. Done hands them
 * to the create screen with their total, which becomes the test's maximum marks.
 */
class StepIntroFragment : BaseFragment() {

    /** The create and update test screens, given a test's sections. */
    interface StepIntroListener {
        fun onSectionsChanged(sections: ArrayList<TestSections>?, totalMarks: String, STATUS: Boolean) {}
        fun onTestSectionsSet(testSections: ArrayList<TestSections>, duration: String, showDuration: Boolean) {}
    }

    private var binding: FragmentStepIntroBinding? = null
    private var listener: StepIntroListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host does not implement the listener, and Done then only shows the total.
        listener = context as? StepIntroListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentStepIntroBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        val binding = binding ?: return
        // Each time views are set up, one empty row is added so the list never starts empty.
        addSection()
        binding.btnAddSection.setOnClickListener { addSection() }
        binding.btnDone.setOnClickListener {
            val sections = ArrayList<TestSections>()
            for (i in 0 until binding.llSections.childCount) {
                val row = ItemTestSectionBinding.bind(binding.llSections.getChildAt(i))
                val name = row.etSectionName.text.toString().trim()
                // Only whole numbers count: "12" becomes 12.0, while "12.5", "abc" or "" becomes
                // null and triggers the toast.
                val marks = row.etSectionMarks.text.toString().trim().toIntOrNull()?.toDouble()
                if (name.isEmpty() || marks == null) {
                    showToast(R.string.enter_section)
                    return@setOnClickListener
                }
                sections.add(TestSections(name, marks))
            }
            // For example, sections of 40 and 60 sum to 100.0, and toLong gives "100".
            val totalMarks = sections.sumOf { it.marks }.toLong().toString()
            binding.tvTotal.text = getString(R.string.test_total_marks, totalMarks)
            listener?.onSectionsChanged(sections, totalMarks, true)
        }
    }

    private fun addSection() {
        val binding = binding ?: return
        // The row is attached to llSections, and Done later reads it back by child index.
        ItemTestSectionBinding.inflate(layoutInflater, binding.llSections, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so later calls to addSection find no binding and do nothing.
        binding = null
    }

    companion object {
        const val TAG = "StepIntroFragment"

        @JvmStatic
        fun newInstance() = StepIntroFragment()
    }
}
