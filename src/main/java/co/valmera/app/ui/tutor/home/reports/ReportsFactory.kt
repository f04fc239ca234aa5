package co.valmera.app.ui.tutor.home.reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseFragment

/** The tutor home's reports tab. The reports come with their area; until then the tab says so. */
class ReportsFactory : BaseFragment() {

    private var textView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { setPadding(32, 32, 32, 32) }

    override fun setUpViews(view: View) {
        textView = view as TextView
        onReportsTabSelected()
    }

    fun onReportsTabSelected() {
        textView?.setText(R.string.tutor_home_reports_empty)
    }

    companion object {
        /** fromScreen: shown as a screen of its own (the dynamic screen) rather than a home tab. */
        @JvmStatic
        @JvmOverloads
        fun newInstance(fromScreen: Boolean = false): ReportsFactory = ReportsFactory()
    }
}
