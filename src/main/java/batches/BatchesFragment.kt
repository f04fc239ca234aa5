package batches

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchesListResponse
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseFragment
import constants.AppConstants
import databinding.FragmentHomeTabBinding
import homefeed.HomeCards
import io.reactivex.disposables.CompositeDisposable
import utilities.DeeplinkNavigator

/**
 * The batches tab: the batches the user is in (for a parent, the selected child's), from the
 * backend. Tapping one opens its details. A batch code from a notification opens that batch, on
 * the tab the notification names, once the list has it. With no batches, the tab shows its name
 * and an action to ask to join one, which the host handles.
 */
class BatchesFragment : BaseFragment() {

    /** The host of the batches tab. */
    interface BatchesFragmentListener {
        /** The empty list's action (ask to join a batch) was tapped. */
        fun onEmptyStateAction()
    }

    companion object BatchesFactory {
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"
        private const val ARG_TAB_NAME = "ARG_TAB_NAME"

        /** batchCode: a batch to open once loaded (from a notification), on its tab tabName. */
        @JvmStatic
        fun newInstance(batchCode: String?, tabName: String?): BatchesFragment {
            val fragment = BatchesFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_BATCH_CODE, batchCode)
                putString(ARG_TAB_NAME, tabName)
            }
            return fragment
        }
    }

    private var binding: FragmentHomeTabBinding? = null
    private var listener: BatchesFragmentListener? = null
    private val disposables = CompositeDisposable()
    private var batches: List<BatchesListResponse.BatchItem> = emptyList()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? BatchesFragmentListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentHomeTabBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        binding?.btnEmptyAction?.apply {
            setText(R.string.batches_request_batch)
            setOnClickListener { listener?.onEmptyStateAction() }
        }
        showBatches()
    }

    override fun loadData() {
        val activity = baseActivity ?: return
        val dataManager = activity.dataManager
        val studentId = dataManager.selectedStudentId
            .takeIf { dataManager.userType == AppConstants.PersonType.PARENT.value && it > 0 }
        showLoading()
        disposables.add(
            dataManager.fetchUserBatches(dataManager.accessToken, studentId)
                .subscribeOn(activity.schedulerProvider.io())
                .observeOn(activity.schedulerProvider.ui())
                .subscribe({ response ->
                    hideLoading()
                    setDataLoaded(true)
                    batches = response.data?.batches ?: emptyList()
                    showBatches()
                    openNotifiedBatch()
                }, {
                    hideLoading()
                    showError(R.string.api_default_error)
                })
        )
    }

    private fun showBatches() {
        val binding = binding ?: return
        binding.cardsLayout.removeAllViews()
        batches.forEach { batch ->
            HomeCards.add(
                binding.cardsLayout, batch.name,
                resources.getQuantityString(R.plurals.batches_students_count, batch.studentsCount, batch.studentsCount)
            ) { openBatch(batch.batchCode, null) }
        }
        HomeCards.showNameIfEmpty(binding.cardsLayout, binding.tvEmpty, getString(R.string.tab_name_batches))
        binding.btnEmptyAction.visibility = binding.tvEmpty.visibility
    }

    /** Opens the notification's batch once, if it is one of the listed batches. */
    private fun openNotifiedBatch() {
        val batchCode = arguments?.getString(ARG_BATCH_CODE)
        if (batchCode.isNullOrEmpty()) return
        arguments?.remove(ARG_BATCH_CODE)
        if (batches.any { it.batchCode.equals(batchCode, true) }) {
            openBatch(batchCode, arguments?.getString(ARG_TAB_NAME))
        }
    }

    private fun openBatch(batchCode: String?, tabName: String?) {
        val activity = activity ?: return
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "SCREEN_BATCH_DETAILS"
        deeplinkModel.paramOne = batchCode
        deeplinkModel.paramTwo = if (tabName.isNullOrEmpty()) "OVERVIEW" else tabName
        DeeplinkNavigator.navigate(activity, deeplinkModel, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        binding = null
    }
}
