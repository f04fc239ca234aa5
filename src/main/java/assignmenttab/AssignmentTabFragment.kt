/*
 * Inflates the assignments layout, binds its list to the fragment's own homework list, then asks
 * the backend for the profile user's homework and refills that list. The adapter and the
 * subscription share the one ArrayList, so a response changes the data in place and only has to
 * notify the adapter. The profile's meta data must come through newInstance's arguments, or no
 * request is made. The pending request lives in a CompositeDisposable that onDestroyView clears
 * before the binding is dropped.
 */
package assignmenttab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.homework.AssignmentDetail
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.base.BaseFragment
import databinding.FragmentAssignmentsBinding
import homework.HomeworkAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** A profile's assignments tab: the student's homework in their batches, each with its state, from the backend. */
class AssignmentTabFragment : BaseFragment() {

    private var binding: FragmentAssignmentsBinding? = null
    private val disposables = CompositeDisposable()
    /**
     * The adapter holds this same list, so responses are copied into it rather than replacing it;
     * a new list would leave the adapter showing the old one.
     */
    private val homework = ArrayList<AssignmentDetail>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentAssignmentsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        binding?.rvHomework?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = HomeworkAdapter(homework)
        }
        // With no meta data or data manager, the list stays empty and nothing is fetched.
        val metaData = arguments?.getSerializable(ARG_META_DATA) as? MetaData ?: return
        val dataManager = baseActivity?.dataManager ?: return
        disposables.add(dataManager.fetchUserHomework(dataManager.getAccessToken(), metaData.userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                homework.clear()
                homework.addAll(response.homework)
                binding?.rvHomework?.adapter?.notifyDataSetChanged()
                // Set only on success; a failure just prints its stack trace and leaves the views
                // as they were.
                binding?.tvEmpty?.visibility = if (homework.isEmpty()) View.VISIBLE else View.GONE
            }, { it.printStackTrace() }))
    }

    override fun onDestroyView() {
        // Drops a pending request, so a late response no longer reaches this fragment's views.
        disposables.clear()
        super.onDestroyView()
        binding = null
    }

    companion object {
        private const val ARG_META_DATA = "ARG_META_DATA"
        private const val ARG_TAB = "ARG_TAB"

        fun newInstance(metaData: MetaData, tab: Tab): AssignmentTabFragment = AssignmentTabFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_META_DATA, metaData)
                putSerializable(ARG_TAB, tab)
            }
        }
    }
}
