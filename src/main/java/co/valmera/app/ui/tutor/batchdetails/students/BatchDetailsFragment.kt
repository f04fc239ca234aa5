/*
 * Hosts a batch's or a course's students list as a child fragment, with a header line showing the
 * active and inactive counts the list reports. The arguments bundle decides the mode: a batch code
 * key builds a batch list of current students, otherwise a course id builds the course list. Later
 * co-owner settings, batch code and owner updates are written back into the arguments, so the next
 * list built from them carries the new values. The batch code and owner also reach the list
 * already on screen.
 */
package co.valmera.app.ui.tutor.batchdetails.students

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.ui.base.BaseFragment
import constants.AppConstants
import databinding.FragmentBatchDetailsStudentsBinding

/**
 * The batch details page that holds the batch's students list (BatchStudentsFragment, its child):
 * it shows the counts of active and inactive students that the list reports, or its name until then.
 */
class BatchDetailsFragment : BaseFragment() {

    private var binding: FragmentBatchDetailsStudentsBinding? = null
    /**
     * Null until updateStudentCounts runs. It is kept outside the view binding, so the counts show
     * again when setUpViews runs for a rebuilt view.
     */
    private var counts: Pair<Int, Int>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentBatchDetailsStudentsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        showCounts()
        // A child already in the container is kept rather than replaced, so its list state
        // survives the view being rebuilt.
        if (childFragmentManager.findFragmentById(R.id.students_container) != null) return
        // The batch path is checked first, so a bundle with both keys builds the batch list. The
        // batch factory always puts this key, so it is present even when the code itself is null.
        if (arguments?.containsKey(ARG_BATCH_CODE) == true) {
            showStudentsOfType(AppConstants.StudentsType.CURRENT.value)
        } else if (arguments?.containsKey(ARG_COURSE_ID) == true) {
            val args = requireArguments()
            val list = BatchStudentsFragment.newCourseInstance(args.getBoolean(ARG_IS_ONLINE_BATCH), args.getInt(ARG_COURSE_ID),
                AppConstants.StudentsType.CURRENT.value, args.getParcelable(ARG_COOWNER_SETTINGS), true, true)
            // commitNow makes the child present at once, so a findFragmentById right after it, as
            // in updateBatchDetails, finds it. AllowingStateLoss lets it run after state has been
            // saved, at the cost of the change possibly being lost on restore.
            childFragmentManager.beginTransaction().replace(R.id.students_container, list).commitNowAllowingStateLoss()
        }
    }

    /** The students list's counts, as loaded from the backend. */
    fun updateStudentCounts(activeCount: Int, inactiveCount: Int) {
        counts = Pair(activeCount, inactiveCount)
        showCounts()
    }

    private fun showCounts() {
        val binding = binding ?: return
        // The header is made visible in either case. For example, counts (12, 3) are formatted
        // into batch_students_counts; with no counts yet, it shows the tab's name.
        binding.tvEmpty.visibility = View.VISIBLE
        binding.tvEmpty.text = counts?.let { getString(R.string.batch_students_counts, it.first, it.second) }
            ?: getString(R.string.tab_name_batch_details)
    }

    /** Shows the batch's students of a type (AppConstants.StudentsType: current or requested) as the child list. */
    fun showStudentsOfType(studentsType: String) {
        val args = arguments ?: return
        // Skips the swap when the fragment is detached or its view is gone, since the child
        // transaction needs the container.
        if (!isAdded || binding == null) return
        val list = BatchStudentsFragment.newInstance(
            args.getString(ARG_SHARE_MESSAGE), args.getString(ARG_BATCH_CODE), args.getString(ARG_BATCH_NAME),
            args.getInt(ARG_BATCH_ID), args.getInt(ARG_BATCH_OWNER_ID), args.getBoolean(ARG_IS_ONLINE_BATCH),
            studentsType, args.getParcelable(ARG_COOWNER_SETTINGS), true, true,
            studentsType == AppConstants.StudentsType.REQUESTED.value
        )
        childFragmentManager.beginTransaction().replace(R.id.students_container, list).commitNowAllowingStateLoss()
    }

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        // Only the arguments change; the list already on screen keeps its old settings until
        // showStudentsOfType builds a new one.
        arguments?.putParcelable(ARG_COOWNER_SETTINGS, coownerSettings)
    }

    fun updateBatchDetails(batchCode: String?, ownerId: Int) {
        arguments?.putString(ARG_BATCH_CODE, batchCode)
        arguments?.putInt(ARG_BATCH_OWNER_ID, ownerId)
        (childFragmentManager.findFragmentById(R.id.students_container) as? BatchStudentsFragment)?.setBatchCodeAndOwner(batchCode, ownerId)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        private const val ARG_SHARE_MESSAGE = "ARG_SHARE_MESSAGE"
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"
        private const val ARG_BATCH_NAME = "ARG_BATCH_NAME"
        private const val ARG_BATCH_ID = "ARG_BATCH_ID"
        private const val ARG_USER_ID = "ARG_USER_ID"
        private const val ARG_BATCH_OWNER_ID = "ARG_BATCH_OWNER_ID"
        private const val ARG_IS_ONLINE_BATCH = "ARG_IS_ONLINE_BATCH"
        private const val ARG_COOWNER_SETTINGS = "ARG_COOWNER_SETTINGS"

        private const val ARG_COURSE_ID = "ARG_COURSE_ID"

        /** A course's students tab (the course page): the course's students (BatchStudentsFragment's course list). */
        @JvmStatic
        fun newInstance(isOnlineCourse: Boolean, courseId: Int, coownerSettings: BatchCoownerSettings?): BatchDetailsFragment =
            BatchDetailsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COURSE_ID, courseId)
                    putBoolean(ARG_IS_ONLINE_BATCH, isOnlineCourse)
                    putParcelable(ARG_COOWNER_SETTINGS, coownerSettings)
                }
            }

        @JvmStatic
        fun newInstance(shareMessage: String?, batchCode: String?, batchName: String?, batchId: Int, userId: Int,
                        batchOwnerId: Int, isOnlineBatch: Boolean, coownerSettings: BatchCoownerSettings?): BatchDetailsFragment =
            BatchDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SHARE_MESSAGE, shareMessage)
                    putString(ARG_BATCH_CODE, batchCode)
                    putString(ARG_BATCH_NAME, batchName)
                    putInt(ARG_BATCH_ID, batchId)
                    putInt(ARG_USER_ID, userId)
                    putInt(ARG_BATCH_OWNER_ID, batchOwnerId)
                    putBoolean(ARG_IS_ONLINE_BATCH, isOnlineBatch)
                    putParcelable(ARG_COOWNER_SETTINGS, coownerSettings)
                }
            }
    }
}
