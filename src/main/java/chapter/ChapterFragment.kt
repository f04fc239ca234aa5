package chapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.ui.base.Selectable
import stepintro.StepIntroFragment

/** An online test's chapter step: not in the app yet, so it says so. */
class ChapterFragment : Fragment() {

    /** The create test screen. */
    interface ChapterListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        StepIntroFragment.notAvailable(inflater)

    companion object {
        const val TAG = "ChapterFragment"

        @JvmStatic
        fun newInstance(test: TestBaseModel?, nameIds: ArrayList<NameId>?, selectedChapter: Selectable?) = ChapterFragment()
    }
}
