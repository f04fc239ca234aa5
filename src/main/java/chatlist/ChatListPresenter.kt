package chatlist

import api.ApiService
import co.valmera.app.data.model.chatV2.ConversationModelV2
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The chat list's presenter: pages through the conversations, the groups and the student groups
 * (each list with its own loading flag and "has more" state), refreshes one conversation, and for
 * caretakers lists the tutors whose chats they can see.
 */
open class ChatListPresenter<V : ChatListView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** 1: the chat list (one-to-one chats in the main list); 2: the student groups in the main list. */
    private var conversationType = 1

    var isConversationsLoading = false
    var isGroupsLoading = false
    var isStudentGroupsLoading = false
    private var conversationsOffset = 0
    private var groupsOffset = 0
    private var studentGroupsOffset = 0
    private var moreConversations = true
    private var moreGroups = true
    private var moreStudentGroups = true

    fun attachView(view: V) = onAttach(view)

    fun detach() = onDetach()

    fun setConversationType(type: Int) {
        conversationType = type
    }

    fun hasMoreConversations() = moreConversations

    fun hasMoreGroups() = moreGroups

    fun hasMoreStudentGroups() = moreStudentGroups

    /** A caretaker picks whose chats to see, so only caretakers fetch the tutors. */
    fun shouldFetchTutors(): Boolean = getDataManager().isCaretaker() == 1

    /** The tutor picked by a caretaker, else null: the signed-in user's own chats. */
    private fun selectedTutorId(): Int? =
        if (shouldFetchTutors()) getDataManager().getSelectedTutorId().takeIf { it > 0 } else null

    /** Receipts go out as the picked tutor when a caretaker has picked one. */
    fun getReceiptUserId(): Int {
        val itemId = getDataManager().getSelectedTutorItemId()
        return if (shouldFetchTutors() && itemId > 0) itemId else getDataManager().getUserId()
    }

    fun getReceiptAuthToken(): String? = getDataManager().getAccessToken()

    private fun load(category: String, reload: Boolean, search: String, offset: Int,
                     onLoaded: (ConversationModelV2.ConversationResponse) -> Unit, onFailed: () -> Unit) {
        compositeDisposable.add(getDataManager().getConversations(getDataManager().getAccessToken(), category, search,
            offset, PAGE_SIZE, selectedTutorId())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ model ->
                if (hasView()) {
                    mvpView.hideLoading()
                    model.data?.let(onLoaded) ?: onFailed()
                }
            }) { throwable ->
                if (hasView()) {
                    onFailed()
                    mvpView.hideLoading()
                    if (throwable is RetrofitException) handleError(throwable, null, category)
                }
            })
    }

    /** Loads the next page of the main list; reload starts again from the first page with this search. */
    fun fetchConversations(reload: Boolean, search: String) {
        if (reload) {
            conversationsOffset = 0
            moreConversations = true
        }
        isConversationsLoading = true
        mvpView.showLoading()
        val category = if (conversationType == 2) CATEGORY_STUDENT_GROUPS else CATEGORY_CHATS
        load(category, reload, search, conversationsOffset, { response ->
            val size = response.conversationList?.size ?: 0
            conversationsOffset += size
            moreConversations = size == PAGE_SIZE
            if (reload) {
                mvpView.showNotice(response.notice)
                mvpView.onBottomSheetOptionsLoaded(response.bottomSheetOptions)
            }
            mvpView.onConversationsLoaded(reload, response, response.title)
        }) { isConversationsLoading = false }
    }

    fun fetchGroups(reload: Boolean) {
        if (reload) {
            groupsOffset = 0
            moreGroups = true
        }
        isGroupsLoading = true
        load(CATEGORY_GROUPS, reload, "", groupsOffset, { response ->
            val list = response.conversationList ?: ArrayList()
            groupsOffset += list.size
            moreGroups = list.size == PAGE_SIZE
            mvpView.onGroupsLoaded(reload, list, response.title)
        }) { isGroupsLoading = false }
    }

    fun fetchStudentGroups(reload: Boolean) {
        if (reload) {
            studentGroupsOffset = 0
            moreStudentGroups = true
        }
        isStudentGroupsLoading = true
        load(CATEGORY_STUDENT_GROUPS, reload, "", studentGroupsOffset, { response ->
            val list = response.conversationList ?: ArrayList()
            studentGroupsOffset += list.size
            moreStudentGroups = list.size == PAGE_SIZE
            mvpView.onStudentGroupsLoaded(reload, list, response.title)
        }) { isStudentGroupsLoading = false }
    }

    /** Fetches one conversation again (after the chat window closed) and hands it to the list. */
    fun updateConversation(conversationId: String?) {
        if (conversationId == null) return
        compositeDisposable.add(getDataManager().getConversation(getDataManager().getAccessToken(), conversationId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ model ->
                if (hasView()) mvpView.onConversationUpdated(model.data)
            }) { throwable ->
                if (hasView() && throwable is RetrofitException) handleError(throwable, null, API_CONVERSATION)
            })
    }

    fun fetchTutors() {
        compositeDisposable.add(getDataManager().getChatTutors(getDataManager().getAccessToken())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ model ->
                if (hasView()) mvpView.onTutorsLoaded(model.tutors ?: ArrayList())
            }) { throwable ->
                if (hasView() && throwable is RetrofitException) handleError(throwable, null, API_TUTORS)
            })
    }

    companion object {
        const val PAGE_SIZE = 20
        const val CATEGORY_CHATS = "CHATS"
        const val CATEGORY_GROUPS = "GROUPS"
        const val CATEGORY_STUDENT_GROUPS = "STUDENT_GROUPS"
        const val API_CONVERSATION = "API_CONVERSATION"
        const val API_TUTORS = "API_CHAT_TUTORS"
    }
}
