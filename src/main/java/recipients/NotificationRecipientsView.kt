package recipients

import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import mvp.BasePresenter2

/** The notification recipients screen as its presenter sees it. */
interface NotificationRecipientsView : BasePresenter2 {
    fun onRecipientsLoaded(responseModel: NotificationRecipientsModel)
}
