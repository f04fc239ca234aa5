/*
 * The calls ChatListPresenter makes on the chat list screen, always on the ui scheduler and only
 * while a view is attached.
 */
package chatlist;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.data.model.chatV2.BottomSheetOption;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.ConversationModelV2;
import co.valmera.app.data.model.chatV2.TutorListItemModel;
import mvp.BaseMvpView;

/** The chat list screen as its presenter (ChatListPresenter) drives it. */
public interface ChatListView extends BaseMvpView {

    /**
     * Called only when the main list reloads.
     */
    void showNotice(String notice);

    void onBottomSheetOptionsLoaded(ArrayList<BottomSheetOption> optionsList);

    /**
     * shouldRemoveCurrentData is the reload flag, and filter receives the response's title.
     */
    void onConversationsLoaded(boolean shouldRemoveCurrentData, ConversationModelV2.ConversationResponse conversationResponse,
                               String filter);

    /**
     * Never null; a missing page arrives as an empty list.
     */
    void onGroupsLoaded(boolean reload, ArrayList<Conversation> groups, String filter);

    void onStudentGroupsLoaded(boolean reload, ArrayList<Conversation> groups, String filter);

    void onConversationUpdated(Conversation conversation);

    /**
     * Never null; missing tutors arrive as an empty list.
     */
    void onTutorsLoaded(List<TutorListItemModel> list);

    /** False while a pull to refresh is showing. */
    boolean isRefreshIdle();
}
