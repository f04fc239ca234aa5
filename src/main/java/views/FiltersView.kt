package views

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import mvp.BaseMvpView

/**
 * A screen that picks recipients through the recipients' filters (SelectRecipientActivity,
 * ShowAllFiltersActivity), as SelectRecipientPresenter sees it; each screen takes the results it
 * shows.
 */
interface FiltersView : BaseMvpView {
    /** fromCache (first argument): true for a first page that replaces the options shown. */
    fun onFiltersLoaded(fromCache: Boolean, data: FiltersData) {}

    fun onFiltersReset() {}

    fun onChatUsersLoaded(clearItems: Boolean, users: ArrayList<ChatUser>, from: Int, to: Int, hasMore: Boolean) {}

    fun onUsersLoaded(isAppend: Boolean, users: ArrayList<ChatUser>, total: Int, maxRecipients: Int, clearSelection: Boolean) {}

    /** The group was updated: the screen closes with its result. */
    fun finishWithResult() {}
}
