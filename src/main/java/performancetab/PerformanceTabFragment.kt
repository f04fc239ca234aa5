/*
 * Unlike the payments tab, this one has no presenter. setUpViews binds the list to the tests
 * field, then calls the activity's data manager directly and replaces the field's contents with
 * the response. The subscription is held in disposables, which onDestroyView clears before
 * dropping the binding, so a late response is not delivered to a destroyed view.
 */
package performancetab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.tests.stats.TestResult
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentBatchTestsBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import tests.TestsAdapter

/** A profile's performance tab: the student's tests in their batches, each with the marks they were given, from the backend. */
class PerformanceTabFragment : BaseFragment() {

    private var binding: FragmentBatchTestsBinding? = null
    private val disposables = CompositeDisposable()
    private val tests = ArrayList<TestResult>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentBatchTestsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        binding?.rvTests?.apply {
            layoutManager = LinearLayoutManager(context)
            // The adapter is given the tests list itself, which the response handler later refills
            // before calling notifyDataSetChanged.
            adapter = TestsAdapter(tests, true)
        }
        // Without metaData or a data manager, nothing is fetched and the list stays empty.
        val metaData = arguments?.getSerializable(ARG_META_DATA) as? MetaData ?: return
        val dataManager = baseActivity?.dataManager ?: return
        disposables.add(dataManager.fetchUserTests(dataManager.getAccessToken(), metaData.userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                tests.clear()
                tests.addAll(response.tests)
                binding?.rvTests?.adapter?.notifyDataSetChanged()
                // Set after the refill, so an empty response shows the empty text.
                binding?.tvEmpty?.visibility = if (tests.isEmpty()) View.VISIBLE else View.GONE
            }, { it.printStackTrace() }))
    }

    override fun onDestroyView() {
        // clear() disposes the pending fetch but keeps disposables usable when the view is created
        // again; it runs before binding is set to null.
        disposables.clear()
        super.onDestroyView()
        binding = null
    }

    companion object {
        private const val ARG_META_DATA = "ARG_META_DATA"
        private const val ARG_TAB = "ARG_TAB"

        fun newInstance(metaData: MetaData, tab: Tab): PerformanceTabFragment = PerformanceTabFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_META_DATA, metaData)
                putSerializable(ARG_TAB, tab)
            }
        }
    }
}
