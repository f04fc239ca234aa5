/*
 * Shows the subjects passed in the arguments as radio buttons and keeps the chosen one in
 * selected. setUpViews builds the buttons through ChapterFragment.addChoices, whose callback
 * updates selected. It also wires Done to the listener from setOnDoneListener. The host reads the
 * choice with getSelectedSubject or presets it with setSelectedSubject, which also checks buttons
 * when a view exists.
 */
package subject

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import chapter.ChapterFragment
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.Selectable
import databinding.FragmentSubjectSelectionBinding

/** An online test's subject step: the batch's subjects (fetchClassSubjects), one picked, then Done. */
class SubjectSelectionFragment : BaseFragment() {

    private var binding: FragmentSubjectSelectionBinding? = null
    private var onDone: (() -> Unit)? = null
    /**
     * Outlives the view and is handed to addChoices each time the buttons are rebuilt.
     */
    private var selected: Selectable? = null
    private var subjects: ArrayList<NameId> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSubjectSelectionBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun setUpViews(view: View) {
        val binding = binding ?: return
        subjects = arguments?.getParcelableArrayList(ARG_SUBJECTS) ?: arrayListOf()
        ChapterFragment.addChoices(binding.rgSubjects, subjects, selected) { selected = it }
        // Done stays visible unless showDone was stored as false; a missing bundle or key also
        // leaves it visible.
        binding.btnDone.visibility = if (arguments?.getBoolean(ARG_SHOW_DONE, true) != false) View.VISIBLE else View.GONE
        binding.btnDone.setOnClickListener { onDone?.invoke() }
    }

    fun setOnDoneListener(listener: () -> Unit) {
        onDone = listener
    }

    /**
     * Null when nothing is picked, or when the pick is a Selectable that is not a NameId.
     */
    fun getSelectedSubject(): NameId? = selected as? NameId

    fun setSelectedSubject(subject: Selectable) {
        // Prefers the list's own entry with the same itemId. An id that is not in the list stores
        // the given subject itself.
        selected = subjects.firstOrNull { it.itemId == subject.itemId } ?: subject
        val binding = binding ?: return
        for (i in 0 until binding.rgSubjects.childCount) {
            val button = binding.rgSubjects.getChildAt(i) as RadioButton
            // Buttons are matched by their text against itemName, not by id. Every button with
            // that text is checked and all others are cleared.
            button.isChecked = button.text == subject.itemName
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        const val TAG = "SubjectSelectionFragment"
        private const val ARG_SUBJECTS = "param_subjects"
        private const val ARG_MULTI_SELECT = "param_multi_select"
        private const val ARG_SHOW_DONE = "param_show_done"

        @JvmStatic
        fun newInstance(subjects: ArrayList<NameId>, multiSelect: Boolean, showDone: Boolean) = SubjectSelectionFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ARG_SUBJECTS, subjects)
                putBoolean(ARG_MULTI_SELECT, multiSelect)
                putBoolean(ARG_SHOW_DONE, showDone)
            }
        }
    }
}
