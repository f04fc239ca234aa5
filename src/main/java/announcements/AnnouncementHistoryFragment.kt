/*
 * Shows one batch's or one course's announcements, with an empty-state text when there are none.
 * The arguments decide which: a course id selects the course request and the course compose
 * extras; otherwise the batch code is used. reloadAnnouncements fetches the list, replaces notices
 * and redraws, and every refresh hook calls it. A tap on a row goes to the host activity if it
 * implements AnnouncementHistoryListener. The add button opens the compose screen. onDestroyView
 * clears subscriptions and drops the view references.
 */
package announcements

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callbacks.BatchDetailsCallbacks
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.notices.history.NoticeHistory
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.tutor.composemessage.CreateMessageActivity
import constants.AppConstants
import io.reactivex.disposables.CompositeDisposable
import helpers.DateFormatter

/**
 * A batch's (or a course's) announcements tab: its announcements, newest first; tapping one opens its
 * preview (through the host screen), and the host's add button writes a new one.
 */
class AnnouncementHistoryFragment : BaseFragment() {

    /** The batch screen that hosts the tab. */
    interface AnnouncementHistoryListener {
        /**
         * Every method has a default, so a host overrides only what it needs;
         * openAnnouncementPreview falls back to onNoticeClicked.
         */
        fun showAnnouncementsTab() {}
        fun openAnnouncementPreview(item: NoticeHistoryItem?) = onNoticeClicked(item)
        /** A course page's name for opening the preview. */
        fun onNoticeClicked(item: NoticeHistoryItem?) {}
        fun onNoticeEdited() {}
    }

    /**
     * Cleared in onDestroyView, so a response that arrives after the view is gone is dropped and
     * never touches it.
     */
    private val disposables = CompositeDisposable()
    /**
     * Outlives the view; only a successful load replaces its contents.
     */
    private val notices = ArrayList<NoticeHistory>()
    /**
     * Nullable so onDestroyView can drop the views; code that runs later uses ?. and skips work
     * when the views are gone.
     */
    private var list: RecyclerView? = null
    private var empty: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_announcement_history, container, false)

    override fun setUpViews(view: View) {
        list = view.findViewById(R.id.rv_announcements)
        empty = view.findViewById(R.id.tv_empty_announcements)
        list?.layoutManager = LinearLayoutManager(requireContext())
        // The adapter reads notices directly, so it needs no data passed in.
        list?.adapter = NoticesAdapter()
        // A course's tab: its tutor writes one here (a batch's comes from the batch screen's add button).
        view.findViewById<View>(R.id.btn_add_announcement)?.apply {
            // Reads the user type from the app-wide component's data manager.
            val isTutor = ValmeraApplication.getInstance().tracingComponent.dataManager().getUserType() == AppConstants.PersonType.TUTOR.value
            // Visible only for a fragment made with a course id, and only for a tutor; a batch tab
            // always hides the button.
            visibility = if (arguments?.containsKey(ARG_COURSE_ID) == true && isTutor) View.VISIBLE else View.GONE
            setOnClickListener { onFabClicked() }
        }
        // Loads again on every view creation, so a recreated view gets fresh data.
        reloadAnnouncements()
    }

    /** The shown tab: the batch screen's action button (its add) shows once the page change has hidden it. */
    override fun onResume() {
        super.onResume()
        // Posted so it runs after onResume returns rather than during it. Nothing happens when the
        // host is not a BatchDetailsCallbacks.
        view?.post { (activity as? BatchDetailsCallbacks)?.setProgressVisible(true) }
    }

    override fun onDestroyView() {
        disposables.clear()
        list = null
        empty = null
        super.onDestroyView()
    }

    fun reloadAnnouncements() {
        val args = arguments ?: return
        val batchCode = args.getString(ARG_BATCH_CODE)
        // With no arguments, or with neither a batch code nor a course id, the list stays as it
        // is.
        if (batchCode == null && !args.containsKey(ARG_COURSE_ID)) return
        val component = ValmeraApplication.getInstance().tracingComponent
        val dataManager = component.dataManager()
        // A batch code wins when both a batch code and a course id are present.
        val request = if (batchCode != null) dataManager.fetchAnnouncements(dataManager.getAccessToken(), batchCode)
            else dataManager.fetchCourseAnnouncements(dataManager.getAccessToken(), args.getInt(ARG_COURSE_ID))
        // Work is done on io and the result is delivered on ui, so the list and the empty text
        // change only on the ui scheduler. An error is only logged and leaves the old list shown.
        disposables.add(request
            .subscribeOn(component.schedulerProvider().io())
            .observeOn(component.schedulerProvider().ui())
            .subscribe({ response ->
                notices.clear()
                // A response without data or notices leaves the list empty, which shows the empty
                // text.
                response.data?.notices?.let { notices.addAll(it) }
                // If the view has gone, only notices changes; the next view binds from it.
                list?.adapter?.notifyDataSetChanged()
                empty?.visibility = if (notices.isEmpty()) View.VISIBLE else View.GONE
            }, { throwable -> android.util.Log.e("Announcements", "Not loaded", throwable) }))
    }

    /** The host's add button: a new announcement to this batch (or this course). */
    fun onFabClicked() {
        val args = arguments ?: return
        val compose = Intent(requireContext(), CreateMessageActivity::class.java)
        // A course id selects a course announcement. Otherwise the batch extras are sent, with -1
        // when no batch id was stored.
        if (args.containsKey(ARG_COURSE_ID)) {
            compose.putExtra("param_message_type", "type_online_course_announcement")
                .putExtra("PARAM_COURSE_ID", args.getInt(ARG_COURSE_ID))
                .putExtra("PARAM_IS_ONLINE_COURSE", args.getBoolean(ARG_IS_ONLINE_COURSE))
        } else {
            compose.putExtra("param_message_type", "type_announcement")
                .putExtra("PARAM_BATCH_CODE", args.getString(ARG_BATCH_CODE))
                .putExtra("PARAM_BATCH_ID", args.getInt(ARG_BATCH_ID, -1))
                .putExtra("PARAM_BATCH_NAME", args.getString(ARG_BATCH_NAME))
        }
        startActivity(compose)
    }

    /**
     * Each refresh hook reloads the whole list from the server instead of editing notices in
     * place.
     */
    fun refreshList() = reloadAnnouncements()

    fun onNoticeUpdated() = reloadAnnouncements()

    fun onNoticeRemoved() = reloadAnnouncements()

    fun onNoticeAdded() = reloadAnnouncements()

    fun updateBatchDetails(batchCode: String?, ownerId: Int) {
        // Only the batch code is stored; the next reload uses it.
        arguments?.putString(ARG_BATCH_CODE, batchCode)
    }

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {}

    /**
     * An inner class, so it reads the fragment's notices and activity directly; getItemCount
     * follows notices.
     */
    private inner class NoticesAdapter : RecyclerView.Adapter<NoticesAdapter.Row>() {
        inner class Row(view: View) : RecyclerView.ViewHolder(view) {
            val description: TextView = view.findViewById(R.id.tv_notice_description)!!
            val timeAndTutor: TextView = view.findViewById(R.id.tv_notice_time)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
            Row(LayoutInflater.from(parent.context).inflate(R.layout.item_announcement, parent, false))

        override fun onBindViewHolder(holder: Row, position: Int) {
            val notice = notices[position]
            holder.description.text = notice.description
            val date = DateFormatter.parseDate(notice.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            // Drops the time when it fails to parse and drops the tutor when it is null, then
            // joins what is left with ", ". A notice with neither shows empty text.
            holder.timeAndTutor.text = listOfNotNull(date?.let { DateFormatter.formatDate(it, "dd MMM yyyy, hh:mm a") }, notice.tutorName).joinToString(", ")
            // The notice is wrapped for the host; nothing happens when the host does not implement
            // the listener.
            holder.itemView.setOnClickListener {
                (activity as? AnnouncementHistoryListener)?.openAnnouncementPreview(NoticeHistoryItem(notice))
            }
        }

        override fun getItemCount(): Int = notices.size
    }

    companion object {
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"
        private const val ARG_BATCH_ID = "ARG_BATCH_ID"
        private const val ARG_BATCH_NAME = "ARG_BATCH_NAME"
        private const val ARG_COURSE_ID = "ARG_COURSE_ID"
        private const val ARG_IS_ONLINE_COURSE = "ARG_IS_ONLINE_COURSE"

        /**
         * Shared by both batch factories; a null batchId is stored as -1, which onFabClicked also
         * reads back as its default.
         */
        private fun arguments(batchCode: String?, batchId: Int?, batchName: String?) = Bundle().apply {
            putString(ARG_BATCH_CODE, batchCode)
            putInt(ARG_BATCH_ID, batchId ?: -1)
            putString(ARG_BATCH_NAME, batchName)
        }

        /** A course's announcements tab (the course page): the course's announcements. */
        @JvmStatic
        fun newInstance(isOnlineCourse: Boolean, courseId: Int) =
            AnnouncementHistoryFragment().apply { arguments = Bundle().apply {
                // Course arguments hold no batch code, so reloads take the course request and the
                // add button can be shown.
                putInt(ARG_COURSE_ID, courseId)
                putBoolean(ARG_IS_ONLINE_COURSE, isOnlineCourse)
            } }

        /**
         * A batch's tab: stores the batch code, id and name used for loading and composing.
         */
        @JvmStatic
        fun newInstance(batchCode: String?, batchId: Int?, ownerId: Int, coownerSettings: BatchCoownerSettings?, batchName: String?) =
            AnnouncementHistoryFragment().apply { arguments = arguments(batchCode, batchId, batchName) }

        /**
         * The batch name comes from batchDetails; without batchDetails the stored name is null.
         */
        @JvmStatic
        fun newInstance(batchCode: String?, batchId: Int?, ownerId: Int, sharedAnnouncement: NoticeHistoryItem?, batchDetails: BatchList?) =
            AnnouncementHistoryFragment().apply { arguments = arguments(batchCode, batchId, batchDetails?.name) }
    }
}
