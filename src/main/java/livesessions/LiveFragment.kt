/*
 * Inflates a plain course-tab layout and puts a fixed not-available message in its TextView;
 * newInstance stores the course id and type in the arguments.
 */
package livesessions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** A course page's live classes tab: a plain page until the live classes area comes. */
class LiveFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_course_plain_tab, container, false)

    override fun setUpViews(view: View) {
        // The !! makes a layout without that TextView fail here with a NullPointerException.
        view.findViewById<TextView>(R.id.tv_course_plain_tab)!!.setText(R.string.course_live_not_available)
    }

    companion object {
        private const val ARG_COURSE_ID = "ARG_COURSE_ID"
        private const val ARG_COURSE_TYPE = "ARG_COURSE_TYPE"

        @JvmStatic
        fun newInstance(courseId: Int, courseType: Int) = LiveFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_COURSE_ID, courseId)
                putInt(ARG_COURSE_TYPE, courseType)
            }
        }
    }
}
