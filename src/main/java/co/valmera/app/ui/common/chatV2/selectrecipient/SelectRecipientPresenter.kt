package co.valmera.app.ui.common.chatV2.selectrecipient

import api.ApiService
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import permissions.AppPermission
import schedulers.SchedulerProvider
import views.FiltersView
import javax.inject.Inject

/**
 * Finds the users that can be picked as recipients (a page at a time, by name and by the filters
 * picked), loads the filters' options (all of them, or a page of one kind for the all-filters
 * screen), and adds the picked users to a group.
 */
open class SelectRecipientPresenter<V : FiltersView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The options of the recipients' and the batches' filters, as last loaded. */
    class FilterOptions {
        var recipients: ArrayList<UserType>? = null
        var batches: ArrayList<UserType>? = null
    }

    /** True while the filters are being loaded. */
    var isLoading = false

    /** True while a page of users is being loaded. */
    var isLoadingMore = false

    val filterData: FilterOptions
        get() = FilterOptions().apply {
            recipients = cachedFilters?.data?.userType?.userTypeList
            batches = cachedFilters?.data?.batchData?.batchesList
        }

    private var usersOffset = 0
    private var moreUsers = true
    private var filtersOffset = 0
    private var moreFilters = true
    private var filtersRequest: Disposable? = null
    private var usersRequest: Disposable? = null

    fun attachView(view: V) = onAttach(view)

    /** Whether the filters were loaded before (they are kept while the app runs). */
    fun hasFilters(): Boolean = cachedFilters != null

    fun hasMorePages(): Boolean = moreUsers

    fun hasMore(): Boolean = moreFilters

    /** A group needs at least three members, the one creating it included. */
    fun shouldValidateMembers(): Boolean = true

    fun getPermissionRequests(vararg permissions: String): Array<AppPermission> = getPermissionArray(*permissions)

    /** Loads every filter's options; fromCache is handed on to the screen. */
    @Suppress("UNUSED_PARAMETER")
    fun loadFilters(fromCache: Boolean, type: String?, search: String?) {
        if (isLoading) return
        isLoading = true
        compositeDisposable.add(getDataManager().getChatFilters(getDataManager().getAccessToken(), null, search, 0)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ data ->
                isLoading = false
                cachedFilters = data
                if (hasView()) mvpView.onFiltersLoaded(fromCache, data)
            }, { throwable ->
                isLoading = false
                if (hasView()) handleError(throwable as? RetrofitException, null, "GET_CHAT_FILTERS")
            }))
    }

    /** A page of one filter's options (type "1" batches, "2" courses) whose names contain search. */
    fun fetchFilters(reload: Boolean, type: String, search: String?) {
        if (isLoading && !reload) return
        if (reload) {
            filtersRequest?.let { compositeDisposable.remove(it) }
            filtersOffset = 0
            moreFilters = true
        }
        isLoading = true
        compositeDisposable.add(getDataManager().getChatFilters(getDataManager().getAccessToken(), type, search, filtersOffset)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ data ->
                isLoading = false
                val page = if (type == "1") data.data?.batchData else null
                val count = page?.batchesList?.size ?: data.data?.courseData?.coursesList?.size ?: 0
                moreFilters = page?.hasMore ?: data.data?.courseData?.hasMore ?: false
                filtersOffset += count
                if (hasView()) mvpView.onFiltersLoaded(reload, data)
            }, { throwable ->
                isLoading = false
                if (hasView()) handleError(throwable as? RetrofitException, null, "GET_CHAT_FILTERS")
            }).also { filtersRequest = it })
    }

    /**
     * A page of the users that can be picked (reload: the first page), without those already in
     * the conversation given; the screen gets them with the total and the most that may be picked.
     */
    fun fetchUsers(
        conversationId: String?, reload: Boolean, search: String, batchIds: HashSet<Int>, courseIds: HashSet<Int>,
        appDownloadIds: HashSet<Int>, userTypeIds: HashSet<Int>, clearSelection: Boolean = false
    ) {
        if (reload) {
            usersRequest?.let { compositeDisposable.remove(it) }
            usersOffset = 0
            moreUsers = true
        } else if (isLoadingMore || !moreUsers) {
            return
        }
        isLoadingMore = true
        compositeDisposable.add(getDataManager().getChatRecipients(getDataManager().getAccessToken(), conversationId, search,
            usersOffset, PAGE_SIZE, batchIds.joinToString(","), courseIds.joinToString(","),
            appDownloadIds.joinToString(","), userTypeIds.joinToString(","))
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                isLoadingMore = false
                val users = response.data?.users ?: ArrayList()
                usersOffset += users.size
                moreUsers = users.size == PAGE_SIZE
                if (hasView()) mvpView.onUsersLoaded(!reload, users, response.data?.total ?: -1,
                    response.data?.maxRecipients ?: -1, clearSelection)
            }, { throwable ->
                isLoadingMore = false
                if (hasView()) handleError(throwable as? RetrofitException, null, "GET_CHAT_RECIPIENTS")
            }).also { usersRequest = it })
    }

    /** Adds the users to the group; notify (1 or 0) says whether they are told. */
    fun updateGroup(conversationId: String?, users: HashMap<Int, ChatUser>?, notify: Int) {
        if (conversationId == null || users.isNullOrEmpty()) return
        val ids = JsonArray()
        users.keys.forEach { ids.add(it) }
        val body = JsonObject()
        body.addProperty("_conversationId", conversationId)
        body.add("participantList", ids)
        body.addProperty("notify", notify)
        mvpView.showLoading()
        compositeDisposable.add(getDataManager().addChatParticipants(getDataManager().getAccessToken(), body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                if (hasView()) {
                    mvpView.hideLoading()
                    mvpView.finishWithResult()
                }
            }, { throwable ->
                if (hasView()) {
                    mvpView.hideLoading()
                    handleError(throwable as? RetrofitException, null, "ADD_CHAT_PARTICIPANTS")
                }
            }))
    }

    companion object {
        const val PAGE_SIZE = 20

        /** The filters as last loaded while the app runs. */
        private var cachedFilters: FiltersData? = null
    }
}
