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
import downloads.FileDownloadFragment;

/**
 * The chat window's presenter as its screen sees it (ChatWindowPresenter): the conversation, its
 * messages and participants, and the actions on them.
 */
public interface ChatWindowMvpPresenter<V extends ChatWindowView> extends DetachablePresenter<V> {

    /** Loads the conversation. */
    void loadConversation(String chatId);

    void notifyMessageAction(int mode, String lastMessage, String lastMsgId);

    String getBlurredImageUrl(String imagePath);

    String getDownloadedFilePath(String messageId);

    DbParticipant getCurrentParticipant();

    /** Mutes (1) or unmutes (0) the conversation. */
    void updateMuteStatus(String conversationId, int mute);

    String getAccessToken();

    void updateMessageStatus(String conversationId, String messageId);

    void setConversation(Conversation conversation);

    /** The signed-in user's id. */
    int getSignedInUserId();

    /** Opens a message's attachment. */
    void openAttachment(MessageV2 message);

    boolean isAttachmentOnDevice(MessageV2 message);

    /** Loads the conversation's participants. */
    void loadParticipants(String conversationId);

    /** Leaves the group. */
    void leaveGroup(String chatId);

    /** Builds an unsent message (text, or the file as an attachment) and hands it to the view. */
    void prepareMessage(File photoFile, int isAttachmentMessageTypeImage, String messageText, boolean isReply,
                        ParentMessageDetails parentMessageDetails);

    /** Deletes the messages. */
    void deleteMessages(String chatId, List<String> removedMessages);

    /** Sets the participant the conversation is with. */
    void setParticipant(DbParticipant participant);

    Conversation getConversation2();

    /** Whether more messages may be loaded. */
    boolean hasMoreMessages();

    /** Whether messages are being loaded. */
    boolean isLoadingMessages();

    /** Whether the conversation is a group. */
    boolean isGroup();

    /** Updates a conversation flag (type 1 delete, 2 message, 3 clear, 4 mute, 5 reply status). */
    void updateConversation(String conversationId, int action, int type);

    String trimName(String name);

    /** Loads the report's reasons. */
    void loadReportReasons();

    String formatDisplayDate(String createdAt);

    String getAttachmentExtension(MessageV2 message);

    String formatDisplayTime(String time);

    /** The signed-in user's type. */
    int getSignedInUserType();

    void setMessages(ArrayList<DbMessage> dbMessages);

    void reportAbuse(ReportAbusiveChat reportAbusiveChat);

    /** Starts the conversation with the participant, with its first message. */
    void startConversation(String message, String photoUrl, MessageV2 messageV2, int conversationType, int groupId);

    void loadParentMessages(boolean toClear, String chatId, String parentMessageId, String childMessageId);

    /** Finds the conversation with the participant, if there is one. */
    void findConversation(int participantId);

    boolean hasAttachmentUrl(MessageV2 message);

    String getFileExtension(String data);

    void downloadFile(String imageUrl, FileDownloadFragment folderListFragment);

    void markAsRead(String chatId);

    String getDayLabel(String date);

    /** Loads a page of messages (lastMsgId null: the newest page). */
    void loadMessages(boolean toClear, String chatId, String lastMsgId);
}
