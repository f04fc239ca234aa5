/*
 * Builds its views in code: a RecyclerView filling a FrameLayout, with an empty-state TextView
 * over it. setUpViews draws the current list and then loads from the backend. Each load replaces
 * batches and redraws through showBatches, which builds a new adapter every time. onEditRequested
 * redraws the rows as selectable. A row's remove action goes through onAction to the backend, and
 * onResult then reloads the list or redraws it unselectable. The view fields are nulled in
 * onDestroyView, and pending requests are cleared there, so a late response touches no view.
 */
package batchtab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.userprofile.batch.BatchProgressAdapter
import app.userprofile.batch.BatchProgressViewHolder
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.batch.BatchProgressModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import io.reactivex.disposables.CompositeDisposable

/**
 * A profile's batches tab: the user's batches with their progress (BatchProgressAdapter), the one
 * opened from (EXTRA_OPENED_BATCH_CODE) first. The screen's edit button makes the rows selectable:
 * a row then removes the student from its batch.
 */
class BatchTabFragment : BaseFragment(), BatchProgressAdapter.BatchActionCallback {

    /** The screen whose edit button edits this tab. */
    interface Listener {
        /** true hides the screen's edit button (while this tab edits), false shows it. */
        fun setFabShown(shouldShowFab: Boolean)
    }

    private var list: RecyclerView? = null
    private var emptyText: TextView? = null
    /**
     * Replaced whole on each load and never edited in place; every showBatches gives a new adapter
     * the current list.
     */
    private var batches = ArrayList<BatchProgressModel>()
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 16dp in pixels; at density 2.0 that is 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val root = FrameLayout(requireContext())
        val text = TextView(requireContext())
        text.setPadding(padding, padding, padding, padding)
        text.visibility = View.GONE
        val recycler = RecyclerView(requireContext())
        recycler.layoutManager = LinearLayoutManager(requireContext())
        root.addView(recycler, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // Added after the list, so the empty text draws above it.
        root.addView(text)
        list = recycler
        emptyText = text
        return root
    }

    override fun setUpViews(view: View) {
        // Draws whatever batches holds now; the empty text shows only once isDataLoaded is set.
        showBatches(false)
        loadBatches()
    }

    private fun metaData(): MetaData? = arguments?.getSerializable(ARG_META_DATA) as? MetaData

    /** The profile user's batches from the backend, the one opened from first. */
    private fun loadBatches() {
        val activity = activity as? BaseActivity ?: return
        val dataManager = activity.dataManager ?: return
        // With no activity, data manager or user id, nothing is loaded.
        val userId = metaData()?.userId ?: return
        disposables.add(dataManager.fetchBatchProgress(dataManager.getAccessToken(), userId)
            .subscribeOn(activity.schedulerProvider.io())
            .observeOn(activity.schedulerProvider.ui())
            .subscribe({ response ->
                val openedBatchCode = arguments?.getString(ARG_OPENED_BATCH_CODE)
                // sortedByDescending on a Boolean puts true, the opened batch, before false, and
                // the sort is stable, so the rest keep the backend's order: [A, B, C] opened from
                // B gives [B, A, C].
                batches = ArrayList(response.data?.batches.orEmpty().sortedByDescending {
                    openedBatchCode != null && it.batchCode.equals(openedBatchCode, true)
                })
                // Set before drawing, so an empty response shows the "none" text.
                setDataLoaded(true)
                showBatches(false)
            }, { showError(R.string.api_default_error) }))
    }

    private fun showBatches(selectable: Boolean) {
        // Selectable is fixed when the adapter is built, so switching modes needs a new adapter.
        val adapter = BatchProgressAdapter(selectable)
        adapter.setCallback(this)
        adapter.setItems(batches)
        list?.adapter = adapter
        emptyText?.setText(R.string.batch_progress_none)
        emptyText?.visibility = if (batches.isEmpty() && isDataLoaded) View.VISIBLE else View.GONE
    }

    /** The screen's edit button was tapped: the rows offer to remove the student from their batch. */
    fun onEditRequested() {
        (activity as? Listener)?.setFabShown(true)
        showBatches(true)
    }

    override fun onAction(type: Int, label: String, count: Int, value: String) {
        // Only remove actions are handled; the row's value goes to removeBatchStudent with the
        // profile's student id, not its user id.
        if (type != BatchProgressViewHolder.ACTION_REMOVE) return
        val activity = activity as? BaseActivity ?: return
        val dataManager = activity.dataManager ?: return
        val studentId = metaData()?.studentId ?: return
        disposables.add(dataManager.removeBatchStudent(dataManager.getAccessToken(), value, studentId)
            .subscribeOn(activity.schedulerProvider.io())
            .observeOn(activity.schedulerProvider.ui())
            .subscribe({ onResult(true, getString(R.string.batch_progress_removed, label)) },
                { onResult(false, it.message ?: getString(R.string.api_default_error)) }))
    }

    /** A removal's outcome: its message, then the tab leaves editing and shows the batches again. */
    override fun onResult(success: Boolean, message: String) {
        showToast(message)
        (activity as? Listener)?.setFabShown(false)
        // On success the list is fetched again rather than edited here; on failure the same list
        // is redrawn unselectable, which also ends editing.
        if (success) loadBatches() else showBatches(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        list = null
        emptyText = null
    }

    companion object {
        private const val ARG_META_DATA = "ARG_META_DATA"
        private const val ARG_TAB = "ARG_TAB"
        private const val ARG_OPENED_BATCH_CODE = "ARG_OPENED_BATCH_CODE"

        /**
         * With no opened batch, the list keeps the backend's order.
         */
        fun newInstance(metaData: MetaData, tab: Tab): BatchTabFragment = newInstanceWithBatch(metaData, tab, null)

        fun newInstanceWithBatch(metaData: MetaData, tab: Tab, openedBatchCode: String?): BatchTabFragment {
            val fragment = BatchTabFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(ARG_META_DATA, metaData)
                putSerializable(ARG_TAB, tab)
                putString(ARG_OPENED_BATCH_CODE, openedBatchCode)
            }
            return fragment
        }
    }
}
