package co.valmera.app.ui.common.notifications.details

import mvp.BaseMvpView

/** The notification detail screen as its presenter sees it: the outcome of a delete. */
interface NotificationDetailView : BaseMvpView {
    fun onDeleteSuccess()
    fun onDeleteFailed()
}
