/*
 * Lists a batch's tests in a RecyclerView whose list refreshTests replaces from the backend. The
 * batch, co-owner settings and tutor flag live in the arguments bundle and are read through
 * getters on each access. updateBatch and updateCoownerSettings write into that bundle, so later
 * calls see the new values. In tutor mode a row tap opens the performance screen and the host's
 * add action opens test creation, both under REQUEST_TEST. Any result for that code reloads the
 * list. In student mode rows show marks and get no click listener. Requests are kept in
 * disposables, which is cleared when the view is destroyed.
 */
package tests

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import callbacks.BatchDetailsCallbacks
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.tests.stats.TestResult
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.tutor.createtest.CreateTestActivity
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import databinding.FragmentBatchTestsBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A batch's tests tab: the batch's tests from the backend. The tutor's tap opens the test's
 * performance (its students' marks) and the batch screen's action button a new test; a student sees their marks.
 */
class BatchDetailsTestsFragment : BaseFragment() {

    /** The batch screen that hosts the tab. */
    interface BatchDetailsTestsListener

    private var binding: FragmentBatchTestsBinding? = null
    /**
     * Cleared rather than disposed in onDestroyView, so the same container keeps working when the
     * view is created again.
     */
    private val disposables = CompositeDisposable()
    /**
     * The adapter holds this same list, so refreshTests edits it in place and notifies instead of
     * setting a new adapter.
     */
    private val tests = ArrayList<TestResult>()

    /**
     * Read from the arguments on each access, so updateBatch changes what refreshTests and the
     * click handlers use.
     */
    private val batch get() = arguments?.getParcelable<BatchList>(ARG_BATCH)
    private val isTutorView get() = arguments?.getBoolean(ARG_TUTOR) ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentBatchTestsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        binding?.rvTests?.apply {
            layoutManager = LinearLayoutManager(context)
            // Marks show only to non-tutors, and only the tutor gets a click handler.
            adapter = TestsAdapter(tests, !isTutorView, if (isTutorView) ::openPerformance else null)
        }
        refreshTests()
    }

    /** The shown tab: the tutor's batch screen shows its action button (assign a test) once the page change has hidden it. */
    override fun onResume() {
        super.onResume()
        // Posted so it runs on a later main-thread pass, after the work already queued. Nothing
        // happens if the host doesn't implement BatchDetailsCallbacks.
        view?.post { (activity as? BatchDetailsCallbacks)?.setProgressVisible(true) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads for any result code under REQUEST_TEST, including a cancel.
        if (requestCode == REQUEST_TEST) refreshTests()
    }

    fun refreshTests() {
        // Without a batch code or a host data manager, no request is made.
        val batchCode = batch?.batchCode ?: return
        val dataManager = baseActivity?.dataManager ?: return
        disposables.add(dataManager.fetchBatchTests(dataManager.getAccessToken(), batchCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                tests.clear()
                tests.addAll(response.tests)
                binding?.rvTests?.adapter?.notifyDataSetChanged()
                // The empty text shows only when the response held no tests.
                binding?.tvEmpty?.visibility = if (tests.isEmpty()) View.VISIBLE else View.GONE
            }, { it.printStackTrace() }))
    }

    private fun openPerformance(test: TestResult) {
        val batch = batch ?: return
        // A stored co-owner setting wins; without one, the batch's own setting is used.
        val coownerSettings = arguments?.getParcelable<BatchCoownerSettings>(ARG_COOWNER) ?: batch.batchCoownerSettings
        // Uses endTime when present, otherwise startTime.
        val time = if (test.endTime != null) test.endTime else test.startTime
        // Ongoing means that time string compares greater than the current time as formatted by
        // DateTimeFormatter.formatDate. This is a string comparison, so both strings must share
        // one sortable format.
        val ongoing = time != null && time > utils.DateUtils2.DateTimeFormatter.formatDate(System.currentTimeMillis())
        startActivityForResult(Intent(requireContext(), TestPerformanceActivity::class.java)
            .putExtra("param_test", test)
            .putExtra("param_batch_details", BatchBaseModel.of(batch))
            .putExtra("param_coowner_settings", coownerSettings)
            .putExtra("param_is_ongoing", ongoing), REQUEST_TEST)
    }

    /** The host's action button: a new test for this batch. */
    fun onAddTestClicked(source: String) {
        // Does nothing without a batch. The create screen's result comes back through
        // onActivityResult under REQUEST_TEST.
        val batch = batch ?: return
        startActivityForResult(Intent(requireContext(), CreateTestActivity::class.java)
            .putExtra("param_batch_details", BatchBaseModel.of(batch)), REQUEST_TEST)
    }

    fun updateBatch(batch: BatchList?) {
        // Writes into the existing arguments without reloading; the next refreshTests uses the new
        // batch.
        arguments?.putParcelable(ARG_BATCH, batch)
    }

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        arguments?.putParcelable(ARG_COOWNER, coownerSettings)
    }

    override fun onDestroyView() {
        // Stops pending loads before the binding is dropped.
        disposables.clear()
        super.onDestroyView()
        binding = null
    }

    companion object {
        private const val ARG_BATCH = "param_batch_details"
        private const val ARG_COOWNER = "param_coowner_settings"
        private const val ARG_TUTOR = "param_is_tutor"
        /**
         * Request code used by both screens this tab opens, so either result triggers a reload.
         */
        private const val REQUEST_TEST = 1017

        /** The tutor's tab. */
        @JvmStatic
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?) = create(batch, coownerSettings, true)

        /** The student's (or parent's) tab. */
        @JvmStatic
        fun newInstance(batchDetails: BatchList?, intentData: Intent?) = create(batchDetails, null, false)

        /**
         * Both factories build the same bundle. The student form stores a null co-owner setting
         * and a false tutor flag.
         */
        private fun create(batch: BatchList?, coownerSettings: BatchCoownerSettings?, tutor: Boolean) = BatchDetailsTestsFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_BATCH, batch)
                putParcelable(ARG_COOWNER, coownerSettings)
                putBoolean(ARG_TUTOR, tutor)
            }
        }
    }
}
