package infotab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.ParentInfo
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import constants.AppConstants

/**
 * A profile's info tab: the user's name, mobile number and email, as the backend sent them; on a
 * student's profile also their parents, which a viewer who may edit the profile adds or edits.
 */
class InfoTabFragment : BaseFragment() {

    /** The screen that shows the profile's name in its header. */
    interface Listener {
        fun onNameUpdated(name: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(TextView(requireContext()))
        return layout
    }

    override fun setUpViews(view: View) {
        val metaData = arguments?.getSerializable(ARG_META_DATA) as? MetaData ?: return
        val lines = arrayListOf(metaData.name ?: "")
        if (!metaData.mobile.isNullOrBlank()) lines.add(getString(R.string.profile_mobile, metaData.mobile))
        if (!metaData.email.isNullOrBlank()) lines.add(getString(R.string.profile_email, metaData.email))
        val layout = view as LinearLayout
        (layout.getChildAt(0) as TextView).text = lines.joinToString("\n")
        metaData.name?.let { (activity as? Listener)?.onNameUpdated(it) }
        if (metaData.type == AppConstants.PersonType.STUDENT.value) showParents(layout, metaData)
    }

    private fun showParents(layout: LinearLayout, metaData: MetaData) {
        val canEdit = metaData.hasProfileEditingPermission == 1
        val parents = metaData.parents ?: arrayListOf()
        if (parents.isNotEmpty() || canEdit) {
            layout.addView(TextView(requireContext()).apply { text = getString(R.string.info_parents) })
        }
        for (parent in parents) {
            layout.addView(TextView(requireContext()).apply {
                text = getString(R.string.info_parent_line, parent.name ?: "", parent.mobile ?: parent.email ?: "")
            })
            if (canEdit) layout.addView(button(getString(R.string.info_edit_parent, parent.name ?: "")) { editParent(parent) })
        }
        if (canEdit) layout.addView(button(getString(R.string.add_parent)) { addParent(metaData.studentId) })
    }

    private fun button(label: String, onClick: () -> Unit) = Button(requireContext()).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun addParent(studentId: Int) {
        startActivityForResult(android.content.Intent(requireContext(), AddEditParentActivity::class.java)
            .putExtra("EXTRA_STUDENT_ID", studentId), REQUEST_PARENT)
    }

    private fun editParent(parent: ParentInfo) {
        startActivityForResult(android.content.Intent(requireContext(), AddEditParentActivity::class.java)
            .putExtra("EXTRA_PARENT_ID", parent.parentId)
            .putExtra("EXTRA_USER_NAME", parent.name)
            .putExtra("EXTRA_USER_NUMBER", parent.mobile)
            .putExtra("EXTRA_USER_EMAIL", parent.email)
            .putExtra("SIGNED_UP_KEY", parent.signedUp), REQUEST_PARENT)
    }

    companion object {
        private const val ARG_META_DATA = "ARG_META_DATA"
        private const val ARG_TAB = "ARG_TAB"
        private const val REQUEST_PARENT = 301

        fun newInstance(metaData: MetaData, tab: Tab): InfoTabFragment {
            val fragment = InfoTabFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(ARG_META_DATA, metaData)
                putSerializable(ARG_TAB, tab)
            }
            return fragment
        }
    }
}
