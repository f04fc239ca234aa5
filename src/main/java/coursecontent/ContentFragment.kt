/*
 * Lists one folder level of a course's content and hands taps to the host activity. setUpViews
 * wires the list and loads at once. loadData fetches through the application's component, refills
 * the shared contents list, toggles the empty label, and reports the start and end of loading to
 * the host. isDataLoaded turns true only after a successful load, so onTabSelected retries a tab
 * whose load failed or never ran. Requests live in the fragment's own CompositeDisposable, which
 * is cleared with the view.
 */
package coursecontent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import io.reactivex.disposables.CompositeDisposable

/**
 * A course page's content tab: the course's folders, videos, documents and tests from the backend
 * (its top folder, -1). A folder opens in its own screen, other content in the content screen,
 * through the host (OnlineCourseCallbacks).
 */
class ContentFragment : BaseFragment() {

    private val disposables = CompositeDisposable()
    /**
     * This is the adapter's backing list. Each load refills it in place, so the adapter keeps
     * pointing at the same list.
     */
    private val contents = ArrayList<ContentBaseModel>()
    /**
     * Both view references are nulled in onDestroyView, which is why every use reads them with ?.
     */
    private var list: RecyclerView? = null
    private var empty: TextView? = null

    /**
     * Missing arguments or keys give -1 for both ids.
     */
    private val folderId get() = arguments?.getInt(ARG_FOLDER_ID, -1) ?: -1
    private val courseId get() = arguments?.getInt(ARG_COURSE_ID, -1) ?: -1
    /**
     * Null when there is no activity or it is not an OnlineCourseCallbacks, and every use then
     * does nothing.
     */
    private val callbacks get() = activity as? OnlineCourseCallbacks

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_course_content, container, false)

    override fun setUpViews(view: View) {
        list = view.findViewById(R.id.rv_course_contents)
        empty = view.findViewById(R.id.tv_course_contents_empty)
        list?.layoutManager = LinearLayoutManager(requireContext())
        list?.adapter = ContentAdapter()
        loadData()
    }

    override fun loadData() {
        val component = ValmeraApplication.getInstance().tracingComponent
        val dataManager = component.dataManager()
        callbacks?.onLoadingChanged(true)
        // batchCode is always null here, so only courseId and folderId choose the content.
        disposables.add(dataManager.getCourseContents(dataManager.getAccessToken(), courseId, null, folderId)
            .subscribeOn(component.schedulerProvider().io())
            .observeOn(component.schedulerProvider().ui())
            .subscribe({ response ->
                isDataLoaded = true
                // The host's loading flag is cleared on both paths, so success and error each end
                // the loading state that the start turned on.
                callbacks?.onLoadingChanged(false)
                contents.clear()
                response.data?.contents?.let { contents.addAll(it) }
                list?.adapter?.notifyDataSetChanged()
                empty?.visibility = if (contents.isEmpty()) View.VISIBLE else View.GONE
            }, { throwable ->
                callbacks?.onLoadingChanged(false)
                // An error leaves the old contents, the empty label and isDataLoaded as they were.
                android.util.Log.e("ContentFragment", "Not loaded", throwable)
            }))
    }

    /** Back from a folder or a content: the list may have changed (a purchase unlocks it). */
    fun refreshContent() {
        loadData()
        // The host hears of the change right after the reload starts, not after it finishes.
        callbacks?.onContentChanged()
    }

    /** The tab is shown. */
    fun onTabSelected() {
        if (!isDataLoaded) loadData()
    }

    override fun onDestroyView() {
        // clear disposes pending loads so no answer touches the dropped views, and it leaves the
        // same container usable if the view is created again.
        disposables.clear()
        list = null
        empty = null
        super.onDestroyView()
    }

    /**
     * Any type other than folder, video or document is labelled as a test.
     */
    private fun typeName(type: Int) = when (type) {
        ContentActivity.TYPE_FOLDER -> R.string.content_type_folder
        ContentActivity.TYPE_VIDEO -> R.string.content_type_video
        ContentActivity.TYPE_DOCUMENT -> R.string.content_type_document
        else -> R.string.content_type_test
    }

    private inner class ContentAdapter : RecyclerView.Adapter<ContentAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById<TextView>(R.id.tv_content_name)!!
            val type: TextView = view.findViewById<TextView>(R.id.tv_content_type)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_course_content, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val model = contents[position]
            holder.name.text = model.name
            // getString is the fragment's, so binding needs the fragment to be attached.
            holder.type.text = getString(typeName(model.type))
            holder.itemView.setOnClickListener {
                // Taps do nothing if the host is gone or is not an OnlineCourseCallbacks.
                val host = callbacks ?: return@setOnClickListener
                // Both branches pass the course's price from the host, and a null name becomes
                // empty text.
                if (model.type == ContentActivity.TYPE_FOLDER) host.openFolder(model.id, host.getAmount(), courseId, model.name ?: "")
                else host.openContent(courseId, model, host.getAmount(), model.name ?: "")
            }
        }

        override fun getItemCount() = contents.size
    }

    companion object {
        private const val ARG_FOLDER_ID = "ARG_FOLDER_ID"
        private const val ARG_COURSE_ID = "ARG_COURSE_ID"

        @JvmStatic
        fun newInstance(folderId: Int, courseId: Int) = ContentFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_FOLDER_ID, folderId)
                putInt(ARG_COURSE_ID, courseId)
            }
        }
    }
}
