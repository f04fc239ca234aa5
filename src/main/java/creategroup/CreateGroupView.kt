package creategroup

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import mvp.BaseMvpView

/** The group screen (CreateGroupActivity) as CreateGroupPresenter sees it. */
interface CreateGroupView : BaseMvpView {
    fun onGroupCreated(conversationId: String)

    fun onGroupNameUpdated(name: String)

    /** A page of members; hasNewSearchQuery: it replaces the rows shown. */
    fun onParticipantsLoaded(data: ParticipantsResponseModel, hasNewSearchQuery: Boolean, filteredParticipantsList: ArrayList<ChatUser?>)

    /** The members changed: the screen loads them again. */
    fun onRefreshRequested()
}
