/*
 * Shows one text line naming the course, taken from the fragment's arguments, and during setup
 * asks the hosting activity, when it implements CourseFeaturesListener, to refresh the overview if
 * it is idle.
 */
package coursefeatures

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** A course page's updates tab (the course's features): a plain page with its name until its area comes. */
class CourseFeaturesFragment : BaseFragment() {

    /** The course page that hosts the tab. */
    interface CourseFeaturesListener {
        fun refreshOverviewIfIdle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_course_plain_tab, container, false)

    override fun setUpViews(view: View) {
        // The !! throws if the layout lacks this text view; with no arguments or no stored name,
        // the string is built with an empty name.
        view.findViewById<TextView>(R.id.tv_course_plain_tab)!!.text =
            getString(R.string.course_tab_not_available, arguments?.getString(ARG_COURSE_NAME) ?: "")
        (activity as? CourseFeaturesListener)?.refreshOverviewIfIdle()
    }

    companion object {
        private const val ARG_COURSE_ID = "ARG_COURSE_ID"
        private const val ARG_COURSE_NAME = "ARG_COURSE_NAME"

        @JvmStatic
        fun newInstance(courseId: Int, courseName: String) = CourseFeaturesFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_COURSE_ID, courseId)
                putString(ARG_COURSE_NAME, courseName)
            }
        }
    }
}
