package notificationpresenter

import co.valmera.app.data.model.sms.SmsCountDetailModel
import mvp.BaseMvpView

/** The create-notification screen as its presenter sees it. */
interface CreateNotificationsView : BaseMvpView {
    /** A notification was created or edited. */
    fun onSuccess()

    fun onSmsCountLoaded(response: SmsCountDetailModel?)
}
