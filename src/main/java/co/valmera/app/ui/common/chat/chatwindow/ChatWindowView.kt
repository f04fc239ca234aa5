/*
 * The contract that a chat window screen fulfils for its MVP presenter. The presenter pushes data
 * into the screen: a conversation, chat users, message lists and single message updates, pinned
 * message details, report and API results, and progress and error state. It also reads values back
 * from the screen: the typed message text, the search query, the host activity and whether the
 * network is connected. The interface holds only signatures, so each implementing screen decides
 * what every call does.
 */
package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.PinnedMessageDetails
import co.valmera.app.data.model.chatV2.ReportChatModel
import co.valmera.app.ui.base.BaseActivity
import mvp.BaseMvpView

interface ChatWindowView:BaseMvpView {

    fun showConversation(conversation: Conversation)

    fun showChatUsers(chatUsersList: List<ChatUser>)

    fun showReportResult(reportChatModel: ReportChatModel)

    fun showApiResponse(baseResponseModel: BaseResponseModel)
    fun showMessages(clearList: Boolean, messages: ArrayList<MessageV2>)
    fun addMessage(message: MessageV2)

    fun onMessageRangeChanged(to: Int, number: Int)

    fun clearMessages()

    fun showEmptyState()

    fun hideEmptyState()

    fun getMessageText(): String

    fun updateMessage(modifiedMessage: MessageV2)

    fun getSearchQuery(): String

    fun scrollToBottom()

    fun showProgress()

    fun setRefreshing(state: Boolean)

    fun showError(message: String?)

    fun getActivity(): BaseActivity

    fun showPinnedMessage(pinnedMessageDetails: PinnedMessageDetails)

    fun onMessageAction(type: Int,searchText: String,status: String)

    fun refreshChat()

    fun isNetworkConnected(): Boolean

    fun showErrorMessage(resId: Int)

    fun hideProgress()

    fun markAsRead(chatId: String)

}
