/*
 * Lists one level of a folder tree for the given courses and forwards taps and opens to a
 * listener. newInstance puts the course ids, the selected folder and the parent folder in the
 * arguments and keeps the listener on the instance. If that field is empty when the view is
 * created, as after re-creation, the hosting activity is used when it implements Listener. Each
 * view creation builds a new adapter and requests the folders again through the hosting
 * BaseActivity, whose progress and error display the load uses.
 */
package co.valmera.app.ui.common.liveClasses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import databinding.FragmentGlobalFolderListBinding
import io.reactivex.disposables.CompositeDisposable

/**
 * One level of the global folder picker (GlobalFolderActivity): the folders of the courses under
 * a parent folder (none: the top level), from the backend. A tap picks a folder, the arrow opens
 * its subfolders; both go to the listener.
 */
class FolderListFragment : Fragment(), FolderStructureAdapter.FolderSelectionListener {

    /**
     * Extends the adapter's selection callbacks so this fragment can pass them through unchanged.
     */
    interface Listener : FolderStructureAdapter.FolderSelectionListener

    private var listener: Listener? = null
    private var binding: FragmentGlobalFolderListBinding? = null
    private val disposables = CompositeDisposable()

    companion object {
        private const val ARG_COURSE_IDS = "ARG_COURSE_IDS"
        private const val ARG_SELECTED_FOLDER_ID = "ARG_SELECTED_FOLDER_ID"
        private const val ARG_PARENT_FOLDER_ID = "ARG_PARENT_FOLDER_ID"

        fun newInstance(listener: Listener, courseIds: ArrayList<Int>, selectedFolderId: Int?, parentFolderId: Int?) =
            FolderListFragment().apply {
                this.listener = listener
                arguments = Bundle().apply {
                    putIntegerArrayList(ARG_COURSE_IDS, courseIds)
                    // A null folder id is stored as -1; that -1 is later sent to the backend as
                    // the parent id and given to the adapter as the selected id.
                    putInt(ARG_SELECTED_FOLDER_ID, selectedFolderId ?: -1)
                    putInt(ARG_PARENT_FOLDER_ID, parentFolderId ?: -1)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentGlobalFolderListBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (listener == null) listener = activity as? Listener
        // The adapter starts empty and is filled only by loadFolders.
        val adapter = FolderStructureAdapter(arrayListOf(), this, requireArguments().getInt(ARG_SELECTED_FOLDER_ID, -1))
        binding!!.rvFolders.layoutManager = LinearLayoutManager(requireContext())
        binding!!.rvFolders.adapter = adapter
        loadFolders(adapter)
    }

    private fun loadFolders(adapter: FolderStructureAdapter) {
        // With no BaseActivity host, nothing is loaded and the list stays empty.
        val activity = activity as? BaseActivity ?: return
        val dataManager = activity.dataManager
        val parentFolderId = requireArguments().getInt(ARG_PARENT_FOLDER_ID, -1)
        // Course ids are sent as a comma-joined string, so [12, 40] gives "12,40"; a missing list
        // gives an empty string.
        val courseIds = requireArguments().getIntegerArrayList(ARG_COURSE_IDS).orEmpty().joinToString(",")
        activity.showProgress2()
        disposables.add(dataManager.fetchLiveFolders(dataManager.getAccessToken(), courseIds, parentFolderId)
            .map {
                // The folders are read from data.folders of the JSON response; the parse runs in
                // map, before observeOn, so it stays off the ui thread.
                Gson().fromJson<ArrayList<FolderDetailsResult>>(it.getAsJsonObject("data").getAsJsonArray("folders"),
                    object : TypeToken<ArrayList<FolderDetailsResult>>() {}.type)
            }
            .subscribeOn(activity.schedulerProvider.io())
            .observeOn(activity.schedulerProvider.ui())
            .subscribe({ folders ->
                activity.hideProgress()
                // Clearing before adding makes a repeated load replace the list rather than double
                // it.
                adapter.clearFolders()
                adapter.addFolders(folders)
                // The no-folders message shows only when this level came back empty.
                binding?.tvNoFolders?.visibility = if (folders.isEmpty()) View.VISIBLE else View.GONE
            }) {
                activity.hideProgress()
                activity.onError(it.message)
            })
    }

    override fun onFolderSelected(folderDetailsResult: FolderDetailsResult) {
        listener?.onFolderSelected(folderDetailsResult)
    }

    override fun onFolderOpened(folderDetailsResult: FolderDetailsResult) {
        listener?.onFolderOpened(folderDetailsResult)
    }

    override fun onDestroyView() {
        // Clearing stops a pending load from filling an adapter whose view is gone.
        disposables.clear()
        binding = null
        super.onDestroyView()
    }
}
