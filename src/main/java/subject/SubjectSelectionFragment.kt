package subject

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.Selectable
import stepintro.StepIntroFragment

/** An online test's subject step: not in the app yet, so it says so and no subject is picked. */
class SubjectSelectionFragment : Fragment() {

    private var onDone: (() -> Unit)? = null
    private var selected: Selectable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        StepIntroFragment.notAvailable(inflater)

    fun setOnDoneListener(listener: () -> Unit) {
        onDone = listener
    }

    fun getSelectedSubject(): NameId? = selected as? NameId

    fun setSelectedSubject(subject: Selectable) {
        selected = subject
    }

    companion object {
        const val TAG = "SubjectSelectionFragment"

        @JvmStatic
        fun newInstance(subjects: ArrayList<NameId>, multiSelect: Boolean, showDone: Boolean) = SubjectSelectionFragment()
    }
}
