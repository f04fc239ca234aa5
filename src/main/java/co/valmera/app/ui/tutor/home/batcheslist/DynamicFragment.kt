package co.valmera.app.ui.tutor.home.batcheslist

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.batchV2.BatchesListingModel.BatchNew
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentsFragment
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.BatchesAdapter
import databinding.FragmentTutorBatchesBinding
import io.reactivex.disposables.CompositeDisposable
import utilities.DeeplinkNavigator

/**
 * The tutor home's batches tab: the user's batches from the backend, as batch cards; tapping one
 * opens its details. A batch code given (from a notification) opens that batch, on the screen
 * named, once the list has it; a join request's notification (BATCH_REQUEST, the students' screen)
 * opens it on its join requests.
 */
class DynamicFragment : BaseFragment(), BatchesAdapter.OnBatchClickListener {

    /** The home, as the batches tab sees it. */
    interface DynamicFragmentListener {
        /** A batch changed: every tab of the home reloads. */
        fun refreshFragments()
    }

    private var binding: FragmentTutorBatchesBinding? = null
    private val adapter = BatchesAdapter(arrayListOf(), this)
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTutorBatchesBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        binding?.rvBatches?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@DynamicFragment.adapter
        }
    }

    override fun loadData() {
        refreshBatches()
    }

    /** Loads the batches again from the backend. */
    fun refreshBatches() {
        val activity = baseActivity ?: return
        val dataManager = activity.dataManager
        disposables.add(
            dataManager.fetchBatchesListing(dataManager.accessToken)
                .subscribeOn(activity.schedulerProvider.io())
                .observeOn(activity.schedulerProvider.ui())
                .subscribe({ response ->
                    setDataLoaded(true)
                    adapter.updateBatches(response.data?.batches, true)
                    binding?.tvEmpty?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                    openNotifiedBatch()
                }, {
                    showError(R.string.api_default_error)
                })
        )
    }

    override fun onBatchClick(batch: BatchNew) {
        openBatch(batch.batchCode, null)
    }

    /** Opens the notification's batch once, if it is one of the listed batches. */
    private fun openNotifiedBatch() {
        val batchCode = arguments?.getString(PARAM_BATCH_CODE)
        if (batchCode.isNullOrEmpty()) return
        arguments?.remove(PARAM_BATCH_CODE)
        if (adapter.batches.any { it.batchCode.equals(batchCode, true) }) {
            val screenName = arguments?.getString(PARAM_SCREEN_NAME)
            openBatch(batchCode, screenName, screenName == BatchStudentsFragment.SCREEN_NAME)
        }
    }

    private fun openBatch(batchCode: String?, screenName: String?, joinRequests: Boolean = false) {
        val activity = activity ?: return
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "SCREEN_BATCH_DETAILS"
        deeplinkModel.paramOne = batchCode
        deeplinkModel.paramTwo = if (screenName.isNullOrEmpty()) "OVERVIEW" else screenName
        DeeplinkNavigator.navigate(activity, deeplinkModel,
            if (joinRequests) Bundle().apply { putBoolean("PARAM_OPEN_TAB_JOIN", true) } else null)
    }

    /** The add button: a new batch, which the list shows when it comes back. */
    fun onAddBatchClicked() {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(requireContext(), CreateBatchActivity::class.java), REQUEST_CREATE_BATCH)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CREATE_BATCH && resultCode == Activity.RESULT_OK) refreshBatches()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        binding = null
    }

    object DynamicFactory {
        @JvmStatic
        fun newInstance(batchCode: String?, screenName: String?): DynamicFragment = DynamicFragment().apply {
            arguments = Bundle().apply {
                putString(PARAM_BATCH_CODE, batchCode)
                putString(PARAM_SCREEN_NAME, screenName)
            }
        }
    }

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
        const val PARAM_SCREEN_NAME = "PARAM_SCREEN_NAME"
        private const val REQUEST_CREATE_BATCH = 1231
    }
}
