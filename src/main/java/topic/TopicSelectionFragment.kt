package topic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.Topic
import co.valmera.app.ui.base.Selectable
import stepintro.StepIntroFragment

/** An online test's topic step: not in the app yet, so it says so. */
class TopicSelectionFragment : Fragment() {

    /** The create test screen. */
    interface TopicSelectionListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        StepIntroFragment.notAvailable(inflater)

    companion object {
        const val TAG = "TopicSelectionFragment"

        @JvmStatic
        fun newInstance(test: TestBaseModel?, chapterTopics: ArrayList<Topic>?, topics: ArrayList<Topic>?,
                        selectedTopic: Selectable?, topicQuery: String?) = TopicSelectionFragment()
    }
}
