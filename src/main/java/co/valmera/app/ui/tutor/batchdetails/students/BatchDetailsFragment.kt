package co.valmera.app.ui.tutor.batchdetails.students

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentHomeTabBinding

/**
 * The batch details page that holds the batch's students list (BatchStudentsFragment, its child):
 * it shows the counts of active and inactive students that the list reports, or its name until then.
 */
class BatchDetailsFragment : BaseFragment() {

    private var binding: FragmentHomeTabBinding? = null
    private var counts: Pair<Int, Int>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentHomeTabBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        showCounts()
    }

    /** The students list's counts, as loaded from the backend. */
    fun updateStudentCounts(activeCount: Int, inactiveCount: Int) {
        counts = Pair(activeCount, inactiveCount)
        showCounts()
    }

    private fun showCounts() {
        val binding = binding ?: return
        binding.tvEmpty.visibility = View.VISIBLE
        binding.tvEmpty.text = counts?.let { getString(R.string.batch_students_counts, it.first, it.second) }
            ?: getString(R.string.tab_name_batch_details)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }
}
