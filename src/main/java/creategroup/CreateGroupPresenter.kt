/*
 * Talks to the conversation API for one group screen: paged member search, group creation,
 * renaming, member removal and reply rights. Member pages use an offset and a has-next flag kept
 * in the presenter, along with a loading flag that the screen can also set. Every write shows
 * loading, and on success hides it and calls back the view if one is attached. Failures go through
 * onFailed to handleError, with a name for the call.
 */
package creategroup

import api.ApiService
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** Creates a group, and lists, renames and changes the members of one. */
open class CreateGroupPresenter<V : CreateGroupView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Set true when a member page is requested and false when one fails; the screen reads and sets
     * it through isLoading and setLoading.
     */
    private var loading = false
    private var offset = 0
    private var nextPage = true

    fun attachView(view: V) = onAttach(view)

    fun isLoading(): Boolean = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun hasNextPage(): Boolean = nextPage

    fun getCurrentUser(): UserBaseModel = getUserBaseModel()

    /** A user may open their own profile from the members. */
    fun canOpenOwnProfile(): Boolean = true

    /** Only a tutor opens the profiles of other tutors from the members. */
    fun canOpenAnyProfile(): Boolean = isTutor()

    /** A page of the group's members whose names contain search (reload: the first page). */
    fun fetchParticipants(reload: Boolean, conversationId: String, search: String) {
        // A reload restarts at offset 0, so a new search does not continue the previous search's
        // paging.
        if (reload) {
            offset = 0
            nextPage = true
        }
        loading = true
        compositeDisposable.add(getDataManager().getParticipants(getDataManager().getAccessToken(), conversationId,
            search, PAGE_SIZE, offset, getDataManager().getOrgId(), getDataManager().getUserId())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ data ->
                val list = data.participantsResponse?.participantList ?: ArrayList()
                // The offset advances by the rows received, and a full page means more may follow:
                // 20 rows move the offset from 0 to 20 with nextPage true, while 7 rows move it
                // from 20 to 27 with nextPage false.
                offset += list.size
                nextPage = list.size == PAGE_SIZE
                // Null members are dropped, and reload tells the view to replace its rows rather
                // than append to them.
                if (hasView()) mvpView.onParticipantsLoaded(data, reload, ArrayList<ChatUser?>(list.filterNotNull()))
            }, { throwable ->
                loading = false
                if (hasView()) handleError(throwable as? RetrofitException, null, "GET_GROUP_PARTICIPANTS")
            }))
    }

    /** Creates the group (conversationType) with its name and the members' user ids. */
    fun createGroup(conversationType: Int, name: String, participantIds: ArrayList<Int>) {
        val ids = JsonArray()
        participantIds.forEach { ids.add(it) }
        val body = JsonObject()
        body.addProperty("conversationType", conversationType)
        // The name is trimmed, so "  Class 9 " is sent as "Class 9".
        body.addProperty("conversationName", name.trim())
        body.add("participantList", ids)
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().startConversation(getDataManager().getAccessToken(), body,
            getDataManager().getOrgId(), getDataManager().getUserId())
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                if (hasView()) {
                    mvpView.hideLoading()
                    // Without a conversation id in the response, loading is hidden but
                    // onGroupCreated is not called.
                    response.conversationDetail?.conversationId?.let { mvpView.onGroupCreated(it) }
                }
            }, { throwable -> onFailed(throwable, "CREATE_GROUP") }))
    }

    fun updateGroupName(conversationId: String, name: String) {
        val body = JsonObject()
        body.addProperty("_conversationId", conversationId)
        body.addProperty("conversationName", name.trim())
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().updateGroup(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) {
                    mvpView.hideLoading()
                    // The view gets the same trimmed name that was sent.
                    mvpView.onGroupNameUpdated(name.trim())
                }
            }, { throwable -> onFailed(throwable, "UPDATE_GROUP_NAME") }))
    }

    fun removeMember(conversationId: String, userId: Int) {
        val body = JsonObject()
        body.addProperty("_conversationId", conversationId)
        body.addProperty("removeUserId", userId)
        // Removal and reply rights both post to updateGroup and then only ask the view to refresh.
        changeMembers(body, "REMOVE_GROUP_MEMBER")
    }

    /** canReply 1 lets the member reply, 0 stops them. */
    fun updateReplyPermission(conversationId: String, userId: Int, canReply: Int) {
        val body = JsonObject()
        body.addProperty("_conversationId", conversationId)
        body.addProperty("replyUserId", userId)
        body.addProperty("canReply", canReply)
        changeMembers(body, "UPDATE_REPLY_PERMISSION")
    }

    private fun changeMembers(body: JsonObject, apiName: String) {
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().updateGroup(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.onRefreshRequested()
                }
            }, { throwable -> onFailed(throwable, apiName) }))
    }

    private fun onFailed(throwable: Throwable, apiName: String) {
        // With no view attached, a failure is dropped, since there is no loading to hide.
        if (!hasView()) return
        mvpView.hideLoading()
        handleError(throwable as? RetrofitException, null, apiName)
    }

    companion object {
        /**
         * Used both as the page limit and as the full-page test for nextPage.
         */
        const val PAGE_SIZE = 20
    }
}
