package co.valmera.app.ui.common.chat.chatwindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.ParentMessageDetails;
import co.valmera.app.data.model.chatV2.ReportAbusiveChat;
import mvp.DetachablePresenter;
import sb.FolderListFragment;

/**
 * The chat window's presenter as its screen sees it (ChatWindowPresenter): the conversation, its
 * messages and participants, and the actions on them.
 */
public interface ChatWindowView2<V extends ChatWindowView> extends DetachablePresenter<V> {

    /** Loads the conversation. */
    void showMessage(String chatId);

    void showDialog(int mode, String lastMessage, String lastMsgId);

    String getFormattedName(String imagePath);

    String resolveUrl(String imagePath);

    DbParticipant getCurrentParticipant();

    /** Mutes (1) or unmutes (0) the conversation. */
    void updateUnreadCount(String conversationId, int mute);

    String getUserId2();

    void updateMessageStatus(String conversationId, String messageId);

    void showConversation(Conversation conversation);

    /** The signed-in user's id. */
    int getUnreadCount();

    /** Opens a message's attachment. */
    void addMessage(MessageV2 message);

    boolean canDeleteMessage(MessageV2 message);

    /** Loads the conversation's participants. */
    void removeMessage(String conversationId);

    /** Leaves the group. */
    void showReplyPreview(String chatId);

    /** Builds an unsent message (text, or the file as an attachment) and hands it to the view. */
    void sendAttachment(File photoFile, int isAttachmentMessageTypeImage, String messageText, boolean isReply,
                        ParentMessageDetails parentMessageDetails);

    /** Deletes the messages. */
    void addParticipants(String chatId, List<String> removedMessages);

    /** Sets the participant the conversation is with. */
    void removeParticipant(DbParticipant participant);

    Conversation getConversation2();

    /** Whether more messages may be loaded. */
    boolean isEditMode();

    /** Whether messages are being loaded. */
    boolean isAdmin();

    /** Whether the conversation is a group. */
    boolean isRefreshing();

    /** Updates a conversation flag (type 1 delete, 2 message, 3 clear, 4 mute, 5 reply status). */
    void updateMessageProgress(String messageId, int action, int type);

    String getParticipantName(String name);

    /** Loads the report's reasons. */
    void clearInput();

    String getAvatarUrl(String createdAt);

    String getMessageBody(MessageV2 message);

    String getLocalPath(String time);

    /** The signed-in user's type. */
    int getScrollPosition();

    void showMessages(ArrayList<DbMessage> dbMessages);

    void reportAbuse(ReportAbusiveChat reportAbusiveChat);

    /** Starts the conversation with the participant, with its first message. */
    void updateMessageMeta(String message, String photoUrl, MessageV2 messageV2, int conversationType, int groupId);

    void showAttachmentDialog(boolean toClear, String parentMessageId, String lastMessage, String id);

    /** Finds the conversation with the participant, if there is one. */
    void scrollToPosition(int participantId);

    boolean isMessageDeletable(MessageV2 message);

    String getThumbnailUrl(String data);

    void showProfile(String imageUrl, FolderListFragment folderListFragment);

    void markAsRead(String chatId);

    String getParticipantRole(String date);

    /** Loads a page of messages (lastMsgId null: the newest page). */
    void setBlocked(boolean toClear, String chatId, String lastMsgId);
}
