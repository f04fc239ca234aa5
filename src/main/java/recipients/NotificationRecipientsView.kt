package recipients

import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import mvp.BaseMvpView

/** The notification recipients screen as its presenter sees it. */
interface NotificationRecipientsView : BaseMvpView {
    fun onRecipientsLoaded(responseModel: NotificationRecipientsModel)
}
