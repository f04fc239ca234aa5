package notificationpresenter

import co.valmera.app.data.model.sms.SmsCountDetailModel
import mvp.BasePresenter2

/** The create-notification screen as its presenter sees it. */
interface CreateNotificationsView : BasePresenter2 {
    /** A notification was created or edited. */
    fun onSuccess()

    fun onSmsCountLoaded(response: SmsCountDetailModel?)
}
