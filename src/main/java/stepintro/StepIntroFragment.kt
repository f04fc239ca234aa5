package stepintro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.data.model.tests.TestSections

/** Defining a test's sections (the org's define-test step): not in the app yet, so it says so. */
class StepIntroFragment : Fragment() {

    /** The create and update test screens, given a test's sections. */
    interface StepIntroListener {
        fun onSectionsChanged(sections: ArrayList<TestSections>?, totalMarks: String, STATUS: Boolean) {}
        fun onTestSectionsSet(testSections: ArrayList<TestSections>, duration: String, showDuration: Boolean) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        notAvailable(inflater)

    companion object {
        const val TAG = "StepIntroFragment"

        @JvmStatic
        fun newInstance() = StepIntroFragment()

        /** A page that says this step is not in the app yet. */
        fun notAvailable(inflater: LayoutInflater): View {
            val padding = (16 * inflater.context.resources.displayMetrics.density).toInt()
            return TextView(inflater.context).apply {
                setPadding(padding, padding, padding, padding)
                setText(R.string.test_step_not_available)
            }
        }
    }
}
