/*
 * Lets the user browse course folders and return one as the chosen parent folder. It takes the
 * course ids from a deep link or from an extra, and leaves at once if there are none. It shows the
 * top-level list in a FolderListFragment, stacks a new fragment for each opened folder so Back
 * returns to the parent level, and on selection hands the folder's id and name back as the
 * activity result before finishing.
 */
package co.valmera.app.ui.common.liveClasses

import android.content.Intent
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityGlobalFolderBinding
import utilities.DeeplinkNavigator

class GlobalFolderActivity : BaseActivity(), FolderListFragment.Listener {

    private lateinit var globalFolderBinding: ActivityGlobalFolderBinding
    private var courseIds: ArrayList<Int>? = null
    /**
     * -1 stands for no previously chosen parent folder and is also the default read from the
     * intent.
     */
    private var selectedParentFolderId: Int? = -1

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        globalFolderBinding = ActivityGlobalFolderBinding.inflate(layoutInflater)
        setContentView(globalFolderBinding.root)
        attachPresenter()
        // a link (the tutor home's item) carries the course ids as its paramOne, "101,102"
        intent?.getParcelableExtra<DeeplinkModel>(DeeplinkNavigator.EXTRA_DEEPLINK)?.paramOne?.let { intent.putIntegerArrayListExtra("param_course_ids", ArrayList(it.split(",").mapNotNull { id -> id.trim().toIntOrNull() })) }
        // Read after the deep link step, so ids from a link replace any course-id extra the intent
        // already had.
        courseIds = intent.getIntegerArrayListExtra("param_course_ids")
        selectedParentFolderId = intent.getIntExtra("param_selected_parent_folder_id", -1)
        if (courseIds.isNullOrEmpty()) {
            showToast(getString(R.string.no_course_found))
            finish()
            return
        }
        // The last argument is the folder to list; null asks for the top level.
        val fragment = courseIds?.let {
            FolderListFragment.newInstance(
                this,
                it,
                selectedParentFolderId,
                null
            )
        }
        // On recreation the fragment manager restores the existing fragment, so adding again only
        // on a fresh start avoids a duplicate list.
        if (savedInstanceState == null && fragment != null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }
    }

    private fun attachPresenter() {
        getActivityComponent().inject(this)
    }

    override fun onFolderOpened(folderDetailsResult: FolderDetailsResult) {
        val fragment = courseIds?.let {
            FolderListFragment.newInstance(
                this,
                it,
                selectedParentFolderId,
                folderDetailsResult.folderId
            )
        }
        if (fragment != null) {
            // Added on top rather than replaced and put on the back stack, so pressing Back pops
            // back to the parent folder's list.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .setReorderingAllowed(true)
                .addToBackStack(GlobalFolderActivity::class.java.name)
                .commit()
        }
    }

    /**
     * The caller gets the id and name under these keys together with RESULT_OK.
     */
    override fun onFolderSelected(folderDetailsResult: FolderDetailsResult) {
        val intent = Intent().putExtra("param_parent_folder_id",folderDetailsResult.folderId)
            .putExtra("param_parent_folder_name",folderDetailsResult.folderName)
        setResult(RESULT_OK, intent)
        finish()
    }

}
