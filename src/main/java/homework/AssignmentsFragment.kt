/*
 * Shows a batch's homework in a list whose backing ArrayList the adapter shares by reference, so
 * refreshHomework refills that same list in place and then notifies the adapter. The arguments
 * written by create decide the batch and whether a tapped row opens the tutor's or the student's
 * detail screen. Every screen it starts, a homework's detail or the create screen, uses
 * REQUEST_HOMEWORK, and onActivityResult reloads the list whenever that code comes back. The
 * binding lives from onCreateView to onDestroyView, where pending fetches are disposed first.
 */
package homework

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import callbacks.BatchDetailsCallbacks
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.homework.AssignmentDetail
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity
import co.valmera.app.ui.tutor.batchdetails.homework.createupdate.update.EditHomeworkActivity
import co.valmera.app.ui.tutor.batchdetails.homework.detail.HomeworkDetailActivity
import databinding.FragmentAssignmentsBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A batch's homework tab: the batch's homework from the backend; a tap opens the homework (the
 * tutor's detail with its students' submissions, or the student's own homework); the batch screen's
 * action button opens the create screen.
 */
class AssignmentsFragment : BaseFragment() {

    /** The batch screen that hosts the tab. */
    interface HomeworkListener

    /**
     * Null outside the view's lifetime; every use goes through ?. so a call made with no view does
     * nothing.
     */
    private var binding: FragmentAssignmentsBinding? = null
    private val disposables = CompositeDisposable()
    /**
     * Handed to HomeworkAdapter once in setUpViews; assigning a new list instead of mutating this
     * one would leave the adapter showing the old rows.
     */
    private val homework = ArrayList<AssignmentDetail>()

    private val batchCode get() = arguments?.getString(ARG_BATCH_CODE)
    /**
     * 0 when there are no arguments or the key is missing.
     */
    private val batchId get() = arguments?.getInt(ARG_BATCH_ID) ?: 0
    private val isTutorView get() = arguments?.getBoolean(ARG_TUTOR) ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentAssignmentsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        binding?.rvHomework?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = HomeworkAdapter(homework, ::openHomework)
        }
        refreshHomework()
    }

    /** The shown tab: the batch screen's action button (its create) shows once the page change has hidden it. */
    override fun onResume() {
        super.onResume()
        // Posted so the call runs after onResume has returned; the host is reached only when it
        // implements BatchDetailsCallbacks.
        view?.post { (activity as? BatchDetailsCallbacks)?.setProgressVisible(true) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result of a screen opened with REQUEST_HOMEWORK, a cancel included, reloads the
        // list.
        if (requestCode == REQUEST_HOMEWORK) refreshHomework()
    }

    fun refreshHomework() {
        // Without a host activity or its data manager no request is made and the list stays as it
        // is.
        val dataManager = baseActivity?.dataManager ?: return
        disposables.add(dataManager.fetchBatchHomework(dataManager.getAccessToken(), batchCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                homework.clear()
                // Cleared and refilled on the main thread within one callback, so the adapter
                // never sees a half-filled list; on an error the previous rows stay and the trace
                // is only printed.
                homework.addAll(response.homework)
                binding?.rvHomework?.adapter?.notifyDataSetChanged()
                // The empty label shows exactly when the response held no homework: zero items
                // gives VISIBLE, three gives GONE.
                binding?.tvEmpty?.visibility = if (homework.isEmpty()) View.VISIBLE else View.GONE
            }, { it.printStackTrace() }))
    }

    private fun openHomework(item: AssignmentDetail) {
        val activity = activity ?: return
        // Only the tutor's screen gets the batch code; both screens get the homework id and the
        // batch id.
        val intent = if (isTutorView) {
            Intent(activity, HomeworkDetailActivity::class.java).putExtra("PARAM_BATCH_CODE", batchCode)
        } else {
            Intent(activity, StudentHomeworkDetailActivity::class.java)
        }
        intent.putExtra("PARAM_HOMEWORK_ID", item.id).putExtra("PARAM_BATCH_ID", batchId)
        startActivityForResult(intent, REQUEST_HOMEWORK)
    }

    /** The batch screen's action button: a new homework of the batch, on the create screen. */
    fun onFabClicked() {
        val activity = activity ?: return
        startActivityForResult(Intent(activity, EditHomeworkActivity::class.java)
            .putExtra("PARAM_BATCH_CODE", batchCode).putExtra("PARAM_BATCH_ID", batchId), REQUEST_HOMEWORK)
    }

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {}

    override fun onDestroyView() {
        // Disposing before the binding is nulled stops a pending fetch from reaching the torn-down
        // view.
        disposables.clear()
        super.onDestroyView()
        binding = null
    }

    companion object {
        private const val ARG_BATCH_CODE = "PARAM_BATCH_CODE"
        private const val ARG_BATCH_ID = "PARAM_BATCH_ID"
        private const val ARG_TUTOR = "PARAM_IS_TUTOR"
        /**
         * Shared by the detail and create screens, so any of them returning triggers the same
         * reload.
         */
        private const val REQUEST_HOMEWORK = 920

        /** The tutor's tab (the batch's owner). */
        @JvmStatic
        fun newInstance(batchCode: String?, batchName: String?, batchId: Int, ownerId: Int, coownerSettings: BatchCoownerSettings?) =
            create(batchCode, batchId, true)

        /** The student's (or parent's) tab. */
        @JvmStatic
        fun newInstance(batchCode: String?, batchName: String?, batchId: Int, assignmentId: Int, selectedUserType: Int?) =
            create(batchCode, batchId, false)

        /**
         * The only place the three arguments are written; the two newInstance overloads differ by
         * their last parameter's type, and each passes on just the batch code, the batch id and
         * the tutor flag (true for the first, false for the second).
         */
        private fun create(batchCode: String?, batchId: Int, tutor: Boolean) = AssignmentsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_BATCH_CODE, batchCode)
                putInt(ARG_BATCH_ID, batchId)
                putBoolean(ARG_TUTOR, tutor)
            }
        }
    }
}
