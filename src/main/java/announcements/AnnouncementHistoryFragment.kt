package announcements

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.MessageTabFragment

/** A batch's announcements tab; the announcements come with the notices area, so it shows its name. */
class AnnouncementHistoryFragment : MessageTabFragment(R.string.view_pager_batch_details_announcements) {

    /** The batch screen that hosts the tab. */
    interface AnnouncementHistoryListener {
        fun showAnnouncementsTab()
        fun openAnnouncementPreview(item: NoticeHistoryItem?)
    }

    fun reloadAnnouncements() {}

    fun onFabClicked() {}

    fun onNoticeUpdated() {}

    fun onNoticeRemoved() {}

    fun onNoticeAdded() {}

    fun updateBatchDetails(batchCode: String?, ownerId: Int) {
        arguments?.putString(ARG_BATCH_CODE, batchCode)
    }

    fun updateCoownerSettings(coownerSettings: BatchCoownerSettings?) {}

    companion object {
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"

        @JvmStatic
        fun newInstance(batchCode: String?, batchId: Int?, ownerId: Int, coownerSettings: BatchCoownerSettings?, batchName: String?) =
            AnnouncementHistoryFragment().apply { arguments = Bundle().apply { putString(ARG_BATCH_CODE, batchCode) } }

        @JvmStatic
        fun newInstance(batchCode: String?, batchId: Int?, ownerId: Int, sharedAnnouncement: NoticeHistoryItem?, batchDetails: BatchList?) =
            AnnouncementHistoryFragment().apply { arguments = Bundle().apply { putString(ARG_BATCH_CODE, batchCode) } }
    }
}
