package timetable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** A home's timetable tab. The classes come with the timetable area; until then the tab says so. */
class TimetableFragment : BaseFragment() {

    /** The home, as the timetable tab sees it. */
    interface TimetableFragmentListener {
        /** The tab's own "add" asks the home to act as its add button does. */
        fun onFabClicked()
    }

    private var textView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setPadding(32, 32, 32, 32) }

    override fun setUpViews(view: View) {
        textView = view as TextView
        view.setOnClickListener { (activity as? TimetableFragmentListener)?.onFabClicked() }
        refreshTimetable()
    }

    override fun loadData() {
        refreshTimetable()
        setDataLoaded(true)
    }

    fun refreshTimetable() {
        textView?.setText(R.string.tutor_home_timetable_empty)
    }

    /** The add button: creating classes comes with the timetable area. */
    fun onAddTimetableClicked() {
        showToast(getString(R.string.tutor_home_add_class_unavailable))
    }

    /** The timetable's help video: the timetable area brings it with its classes. */
    fun onHelpVideoClick() {
    }

    object TimetableFactory {
        @JvmStatic
        fun newInstance(): TimetableFragment = TimetableFragment()
    }
}
