package co.valmera.app.ui.common.notifications.details

import mvp.BasePresenter2

/** The notification detail screen as its presenter sees it: the outcome of a delete. */
interface NotificationDetailView : BasePresenter2 {
    fun onDeleteSuccess()
    fun onDeleteFailed()
}
