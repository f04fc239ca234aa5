package overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import callbacks.BatchDetailsCallbacks
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.tutor.batchTimings.batchTimingsWithCalender.BatchTimingAdapter
import com.google.gson.Gson
import databinding.FragmentBatchOverviewBinding
import extensions.isEnabled
import io.reactivex.disposables.CompositeDisposable

/**
 * A batch's first tab: its name, owner and student count, the timings line, and the button that
 * opens the batch's timings (BatchOverviewListener.openBatchTimings); on the tutor's batch screen,
 * edit batch where the batch's edit permission allows (BatchDetailsCallbacks.openUpdateBatch) and
 * the button that adds students (BatchDetailsCallbacks.onAddStudents).
 */
class BatchOverviewFragment : BaseFragment() {

    /** The batch screen that hosts the tab. */
    interface BatchOverviewListener {
        fun openBatchTimings()
        fun setProgressVisible(show: Boolean)
    }

    private var binding: FragmentBatchOverviewBinding? = null
    private var batch: BatchList? = null
    private var coownerSettings: BatchCoownerSettings? = null
    private var timings: String? = null
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentBatchOverviewBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        batch = batch ?: arguments?.getParcelable(ARG_BATCH)
        coownerSettings = coownerSettings ?: arguments?.getParcelable(ARG_COOWNER_SETTINGS)
        // A student's view: the timings line from the classes the batch came with, as the timings list shows them
        timings = timings ?: arguments?.getParcelableArrayList<Timing>(ARG_TIMINGS)
            ?.joinToString("\n") { BatchTimingAdapter.timingText(requireContext(), it, true) }
        binding?.btnTimings?.setOnClickListener { (activity as? BatchOverviewListener)?.openBatchTimings() }
        binding?.btnEditBatch?.setOnClickListener {
            (activity as? BatchDetailsCallbacks)?.let { host -> if (host.hasEditPermission()) host.openUpdateBatch(9432, false) }
        }
        binding?.btnAddStudents?.visibility = if (activity is BatchDetailsCallbacks) View.VISIBLE else View.GONE
        binding?.btnAddStudents?.setOnClickListener { (activity as? BatchDetailsCallbacks)?.onAddStudents() }
        showBatch()
        setDataLoaded(true)
    }

    private fun showBatch() {
        val binding = binding ?: return
        val batch = batch
        binding.tvOverviewName.text = batch?.name
        binding.tvOverviewOwner.text = batch?.ownerName?.let { getString(R.string.batch_overview_owner, it) }
        binding.tvOverviewStudents.text = getString(R.string.x_students, batch?.currentStudentsCount ?: 0)
        binding.tvOverviewTimings.text = timings
        binding.tvOverviewTimings.visibility = if (timings.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.btnEditBatch.visibility = if (activity is BatchDetailsCallbacks && coownerSettings?.batchEditPermission.isEnabled()) View.VISIBLE else View.GONE
    }

    /** The batch's weekly timings, as the screen builds them from its days. */
    fun setTimings(timings: String?) {
        this.timings = timings
        showBatch()
    }

    fun updateBatch(batch: BatchList?) {
        this.batch = batch
        showBatch()
    }

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        this.coownerSettings = coownerSettings
        showBatch()
    }

    /** The timings changed elsewhere (the timings screen): the overview is shown again. */
    fun refreshTimings() {
        showBatch()
    }

    /** The batch changed elsewhere (students added or accepted): it is shown as the backend now has it. */
    fun refreshData() {
        val activity = baseActivity ?: return
        val batchCode = batch?.batchCode ?: return
        val dataManager = activity.dataManager
        disposables.add(dataManager.fetchBatchDetails(dataManager.accessToken, batchCode)
            .map { Gson().fromJson(it.getAsJsonObject("data").getAsJsonObject("batch"), BatchList::class.java) }
            .subscribeOn(activity.schedulerProvider.io())
            .observeOn(activity.schedulerProvider.ui())
            .subscribe({ updateBatch(it) }, { showError(R.string.api_default_error) }))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        binding = null
    }

    companion object {
        private const val ARG_BATCH = "ARG_BATCH"
        private const val ARG_COOWNER_SETTINGS = "ARG_COOWNER_SETTINGS"
        private const val ARG_TIMINGS = "ARG_TIMINGS"

        @JvmStatic
        fun getFragmentTag(): String = "BatchOverviewFragment"

        @JvmStatic
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?): BatchOverviewFragment =
            BatchOverviewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_BATCH, batch)
                    putParcelable(ARG_COOWNER_SETTINGS, coownerSettings)
                }
            }

        /** A student's view: the batch with the timings it came with. */
        @JvmStatic
        fun newInstance(batch: BatchList?, timings: ArrayList<Timing>?): BatchOverviewFragment =
            BatchOverviewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_BATCH, batch)
                    putParcelableArrayList(ARG_TIMINGS, timings)
                }
            }
    }
}
