package announcement

import mvp.BaseMvpView

/** An announcement's preview as its presenter sees it: the outcome of an edit or a delete. */
interface AnnouncementPreviewView : BaseMvpView {
    fun onNoticeDeleted()
    fun onNoticeEdited(text: String)
}
