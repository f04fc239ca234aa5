/*
 * Builds a profile's info tab in code: a padded vertical LinearLayout whose first child is a
 * header TextView, then parent rows for a student, then a container for the info sections.
 * setUpViews reads the serialized MetaData from the arguments, fills the header and starts
 * loadSections, whose response rebuilds the container that sectionsLayout points to. Edit and add
 * buttons start other screens for a result, and a section edit that returns RESULT_OK reloads the
 * sections. The host activity, when it implements Listener, hears the profile's name from the
 * MetaData and again from any section field keyed "name".
 */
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
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import com.google.gson.reflect.TypeToken
import android.app.Activity
import android.content.Intent
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import constants.AppConstants

/**
 * A profile's info tab: the user's name, mobile number and email, as the backend sent them; on a
 * student's profile also their parents, which a viewer who may edit the profile adds or edits;
 * then the user's info sections, which such a viewer (or the user) edits (EditUserProfile).
 */
class InfoTabFragment : BaseFragment() {

    /** The screen that shows the profile's name in its header. */
    interface Listener {
        fun onNameUpdated(name: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 16dp in pixels, e.g. a density of 2.0 gives 32 pixels on each side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        // Index 0 is the header that setUpViews fills.
        layout.addView(TextView(requireContext()))
        return layout
    }

    override fun setUpViews(view: View) {
        // Without MetaData the tab stays as the bare, empty header.
        val metaData = arguments?.getSerializable(ARG_META_DATA) as? MetaData ?: return
        // The header lines: the name (blank if missing), then mobile and email only when not
        // blank, joined with newlines.
        val lines = arrayListOf(metaData.name ?: "")
        if (!metaData.mobile.isNullOrBlank()) lines.add(getString(R.string.profile_mobile, metaData.mobile))
        if (!metaData.email.isNullOrBlank()) lines.add(getString(R.string.profile_email, metaData.email))
        val layout = view as LinearLayout
        (layout.getChildAt(0) as TextView).text = lines.joinToString("\n")
        metaData.name?.let { (activity as? Listener)?.onNameUpdated(it) }
        // Parents are shown only when the MetaData type matches the student person type, and they
        // come before the sections.
        if (metaData.type == AppConstants.PersonType.STUDENT.value) showParents(layout, metaData)
        val sections = LinearLayout(requireContext())
        sections.orientation = LinearLayout.VERTICAL
        layout.addView(sections)
        // Kept so the asynchronous section response fills this container; nulled again in
        // onDestroyView.
        sectionsLayout = sections
        loadSections(metaData)
    }

    private var sectionsLayout: LinearLayout? = null
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending section requests are disposed so their callbacks don't run once the view is
        // gone.
        disposables.clear()
        sectionsLayout = null
    }

    /** The user's info sections from the backend, each with an edit button for a viewer who may edit. */
    private fun loadSections(metaData: MetaData) {
        val activity = activity as? BaseActivity ?: return
        val dataManager = activity.dataManager ?: return
        disposables.add(dataManager.fetchProfileSections(dataManager.getAccessToken(), metaData.userId)
            .subscribeOn(activity.schedulerProvider.io())
            .observeOn(activity.schedulerProvider.ui())
            .subscribe({ response ->
                val layout = sectionsLayout ?: return@subscribe
                // A response without data.sections leaves the container as it was.
                val list = response.getAsJsonObject("data")?.getAsJsonArray("sections") ?: return@subscribe
                val sections: List<InfoAdapterModel> = Gson().fromJson(list, object : TypeToken<List<InfoAdapterModel>>() {}.type)
                // Unlike the parents, sections may also be edited by a user viewing their own
                // profile.
                val canEdit = metaData.hasProfileEditingPermission == 1 || metaData.userId == dataManager.getUserId()
                // Cleared before filling, so a reload after an edit replaces the sections instead
                // of adding a second copy.
                layout.removeAllViews()
                for (section in sections) {
                    layout.addView(TextView(requireContext()).apply { text = section.sectionNameToShow })
                    layout.addView(TextView(requireContext()).apply {
                        // One line per subsection as name: value, with a missing value printed as
                        // empty.
                        text = section.subSections.orEmpty().joinToString("\n") { "${it.subSectionName}: ${it.value ?: ""}" }
                    })
                    section.subSections?.firstOrNull { it.key == "name" }?.value?.let { (activity as? Listener)?.onNameUpdated(it) }
                    // An isEditable of null counts as not editable.
                    if (canEdit && section.isEditable == true) layout.addView(button(getString(R.string.edit_section_name, section.sectionNameToShow)) {
                        // The section travels as a Parcelable inside a Bundle stored under the
                        // same params key as the extra; REQUEST_SECTION routes the result back to
                        // onActivityResult.
                        startActivityForResult(Intent(requireContext(), EditUserProfile::class.java)
                            .putExtra(EditUserProfile.getUserIdKey(), metaData.userId)
                            .putExtra(EditUserProfile.getParamsDataKey(), Bundle().apply {
                                putParcelable(EditUserProfile.getParamsDataKey(), section)
                            }), REQUEST_SECTION)
                    })
                }
            }, { showError(R.string.api_default_error) }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val metaData = arguments?.getSerializable(ARG_META_DATA) as? MetaData ?: return
        // Only a section edit that finished with RESULT_OK reloads; any other result leaves the
        // tab unchanged.
        if (requestCode == REQUEST_SECTION && resultCode == Activity.RESULT_OK) loadSections(metaData)
    }

    private fun showParents(layout: LinearLayout, metaData: MetaData) {
        // Only the permission flag allows parent edits; viewing one's own profile is not enough
        // here.
        val canEdit = metaData.hasProfileEditingPermission == 1
        val parents = metaData.parents ?: arrayListOf()
        // The heading appears when there is a parent to list or one can be added.
        if (parents.isNotEmpty() || canEdit) {
            layout.addView(TextView(requireContext()).apply { text = getString(R.string.info_parents) })
        }
        for (parent in parents) {
            layout.addView(TextView(requireContext()).apply {
                // The contact shows the mobile, else the email, else nothing.
                text = getString(R.string.info_parent_line, parent.name ?: "", parent.mobile ?: parent.email ?: "")
            })
            if (canEdit) layout.addView(button(getString(R.string.info_edit_parent, parent.name ?: "")) { editParent(parent) })
        }
        // The add button carries only the student's id, while an edit carries the parent's id,
        // name, number, email and sign-up state.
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
        private const val REQUEST_SECTION = 302

        fun newInstance(metaData: MetaData, tab: Tab): InfoTabFragment {
            val fragment = InfoTabFragment()
            fragment.arguments = Bundle().apply {
                // MetaData and Tab both go in as Serializable; setUpViews and onActivityResult
                // read MetaData back.
                putSerializable(ARG_META_DATA, metaData)
                putSerializable(ARG_TAB, tab)
            }
            return fragment
        }
    }
}
