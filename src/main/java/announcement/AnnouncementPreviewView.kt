package announcement

import mvp.BasePresenter2

/** An announcement's preview as its presenter sees it: the outcome of an edit or a delete. */
interface AnnouncementPreviewView : BasePresenter2 {
    fun onNoticeDeleted()
    fun onNoticeEdited(text: String)
}
