/*
 * Backs one list in one of two modes, fixed by the constructor used: course groups (with a
 * CourseClickListener) or single downloaded items (with a Listener). Each mode keeps a full list
 * and a shown list. Every update, sort or search goes through applyQuery, which rebuilds the shown
 * list from the full one by a case-insensitive substring match, reports the count and redraws.
 * Status and path updates change item objects in place, and the shown list holds the same objects,
 * so these redraw without filtering again.
 */
package co.valmera.app.ui.common.offline.download

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import constants.AppConstants
import models.CourseDownloadGroup
import models.CourseItem
import java.io.File

/**
 * The downloads' lists: the downloaded courses (the downloads list's grid) or a course's files
 * (the files screen), each filtered by the search.
 */
class OfflineDownloadAdapter private constructor(
    private val courseListener: CourseClickListener?,
    private val listener: Listener?
) : RecyclerView.Adapter<OfflineDownloadAdapter.Holder>(), Filterable {

    interface CourseClickListener {
        fun onFilteredCountChanged(i: Int)
        fun onCourseClicked(courseData: CourseDownloadGroup)
    }

    interface Listener {
        fun onContentClicked(content: CourseItem)
        fun onDocumentClicked(content: CourseItem)
        fun onItemCountChanged(itemCount: Int)
        fun onVideoMissing(content: CourseItem)
        fun onPlayRequested(content: CourseItem)
    }

    /**
     * The shown lists hold the same object references as the full lists, cut down by query.
     */
    private val courses = ArrayList<CourseDownloadGroup>()
    private val shownCourses = ArrayList<CourseDownloadGroup>()
    private val items = ArrayList<CourseItem>()
    private val shownItems = ArrayList<CourseItem>()
    private var query = ""

    /**
     * The shown list is taken as given, not filtered, until the first update, sort or search calls
     * applyQuery.
     */
    constructor(
        context: Context,
        courses: ArrayList<CourseDownloadGroup>,
        shown: ArrayList<CourseDownloadGroup>,
        listener: CourseClickListener
    ) : this(listener, null) {
        this.courses.addAll(courses)
        shownCourses.addAll(shown)
    }

    constructor(items: ArrayList<CourseItem>, shown: ArrayList<CourseItem>, listener: Listener) : this(null, listener) {
        this.items.addAll(items)
        shownItems.addAll(shown)
    }

    /**
     * Every override picks its mode here: only the course constructor sets a course listener.
     */
    private val isCourses get() = courseListener != null

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    fun updateList(list: ArrayList<CourseDownloadGroup>) {
        courses.clear()
        courses.addAll(list)
        applyQuery()
    }

    fun setItems(map: Map<String, CourseItem>) {
        items.clear()
        items.addAll(map.values.sortedByDescending { it.createdAt })
        applyQuery()
    }

    /**
     * Only the first item with that id changes, and an unknown id changes nothing but still
     * redraws; no refilter is needed because matching reads the title, not the status.
     */
    fun updateStatus(id: String, status: Int) {
        items.firstOrNull { it.id == id }?.status = status
        notifyDataSetChanged()
    }

    /** Items whose paths need a licence sync. */
    fun setDownloadedPaths(paths: Map<String, String>) {
        items.filter { paths.containsKey(it.id) }.forEach { it.path = paths[it.id] ?: it.path }
        notifyDataSetChanged()
    }

    /** 1 newest first, 2 oldest first, 3 by name; 0 keeps the order. */
    fun sortBy(option: Int) {
        // The full list is sorted and the query applied again, so the shown list follows the new
        // order; under option 3 a null title sorts first.
        when (option) {
            1 -> items.sortByDescending { it.createdAt }
            2 -> items.sortBy { it.createdAt }
            3 -> items.sortBy { it.title?.lowercase() }
        }
        applyQuery()
    }

    /**
     * An empty query matches every name, since any string contains the empty string; a null name
     * counts as empty, so it shows only then. For example, the query "bio" keeps "Biology" but not
     * "Chemistry".
     */
    private fun applyQuery() {
        if (isCourses) {
            shownCourses.clear()
            shownCourses.addAll(courses.filter { it.courseName.orEmpty().contains(query, true) })
            courseListener?.onFilteredCountChanged(shownCourses.size)
        } else {
            shownItems.clear()
            shownItems.addAll(items.filter { it.title.orEmpty().contains(query, true) })
            listener?.onItemCountChanged(shownItems.size)
        }
        notifyDataSetChanged()
    }

    /**
     * performFiltering only passes the text through; the real filtering and list changes happen in
     * publishResults, which the framework runs on the main thread.
     */
    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply { values = constraint?.toString() ?: "" }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            query = results?.values as? String ?: ""
            applyQuery()
        }
    }

    override fun getItemCount() = if (isCourses) shownCourses.size else shownItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context)
            .inflate(if (isCourses) R.layout.item_offline_course else R.layout.item_offline_content, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        if (isCourses) {
            val group = shownCourses[position]
            view.findViewById<TextView>(R.id.tv_course_name)!!.text = group.courseName
            view.findViewById<TextView>(R.id.tv_download_count)!!.text = group.downloadCount.toString()
            view.setOnClickListener { courseListener?.onCourseClicked(group) }
            return
        }
        val item = shownItems[position]
        view.findViewById<TextView>(R.id.tv_title)!!.text = item.title
        // Codes follow media3's download states: 3 completed, 4 failed; anything else, queued
        // included, reads as downloading.
        view.findViewById<TextView>(R.id.tv_status)!!.setText(
            when (item.status) {
                3 -> R.string.downloaded
                4 -> R.string.download_failed
                else -> R.string.downloading
            }
        )
        // The action button removes a downloaded or failed item (the screen asks first).
        view.findViewById<ImageView>(R.id.iv_action)!!.setOnClickListener { listener?.onContentClicked(item) }
        // A document opens whatever its status; other unfinished items go to onContentClicked as
        // the action button does; a completed item plays only while its file at localPath exists,
        // otherwise onVideoMissing is reported.
        view.setOnClickListener {
            when {
                item.type == AppConstants.ContentType.DOCUMENT.value.toString() -> listener?.onDocumentClicked(item)
                item.status != 3 -> listener?.onContentClicked(item)
                File(item.localPath).exists() -> listener?.onPlayRequested(item)
                else -> listener?.onVideoMissing(item)
            }
        }
    }
}
