/*
 * Drives a chat screen by fetching a conversation, its participants and pages of messages, and by
 * sending mute, update, leave, delete, report and start-conversation requests through the data
 * manager. Each request runs on the io scheduler, its result arrives on the ui scheduler, and
 * every response handler returns at once when no view is attached. A RetrofitException failure
 * goes to handleApiError with a Bundle of the call's arguments and a string key, and retryApiCall
 * maps many of those keys back to the method that built them. Shared state is the current
 * participant and conversation set by the view, plus the isLoading and hasMoreMessages flags that
 * gate message paging. Pure helpers build the JSON request bodies and format dates, file
 * extensions and image URLs.
 */
package co.valmera.app.ui.common.chat.chatwindow;

import android.os.Bundle;
import android.text.TextUtils;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.BaseResponseModel;
import co.valmera.app.data.model.chat.CreateConversationResponse;
import co.valmera.app.data.model.chat.DbMessage;
import co.valmera.app.data.model.chat.DbParticipant;
import co.valmera.app.data.model.chatV2.ChatUser;
import co.valmera.app.data.model.chatV2.Conversation;
import co.valmera.app.data.model.chatV2.ConversationMessagesResponse;
import co.valmera.app.data.model.chatV2.ConversationDetailsModel;
import co.valmera.app.data.model.chatV2.MessageStatus;
import co.valmera.app.data.model.chatV2.MessageV2;
import co.valmera.app.data.model.chatV2.ParentMessageDetails;
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel;
import co.valmera.app.data.model.chatV2.ReportAbusiveChat;
import co.valmera.app.data.model.chatV2.ReportConversationModel;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.network.retrofit.RetrofitException;
import co.valmera.app.ui.base.BasePresenter;

import io.reactivex.functions.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import utils.ViewUtils;

import constants.AppConstants;
import helpers.AudioStorage;
import helpers.DateFormatter;
import helpers.DateTimeFormatter;
import utils.FileUtils;
import utils.FileUtils2;

import downloads.FileDownloadFragment;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;

import api.ApiService;
import schedulers.SchedulerProvider;
import analytics.EventLogger;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Chat window presenter implementation
 */
public class ChatWindowPresenter<V extends ChatWindowView> extends BasePresenter<V> implements ChatWindowMvpPresenter<V> {

    /**
     * The other side of a one-to-one chat, set through setParticipant; startConversation returns
     * early while it is null and otherwise sends its user id as the only entry of participantList.
     */
    public DbParticipant participant;
    /**
     * Current conversation, set through setConversation and read by getConversation2, isGroup and
     * prepareMessage; while it is null isGroup is false and new messages get no conversation id.
     */
    public Conversation conversation;
    public int pageSize = 100;
    public int skipCount = 0;

    /**
     * This starts true and is reset by loadMessages when toClear is set. handleMessagesSuccess sets
     * it false once an empty page arrives.
     */
    public boolean hasMoreMessages = true;
    /**
     * Guards message paging: loadMessages and loadParentMessages set it true before each request,
     * and only their success and error handlers set it false, so it stays true while a request is
     * in flight.
     */
    public boolean isLoading = false;
    public boolean isRefreshing = false;
    public ArrayList<DbMessage> messages;

    /**
     * The injected dependencies are handed to BasePresenter unchanged.
     */
    @Inject
    public ChatWindowPresenter(ApiService apiService, SchedulerProvider schedulerProvider, CompositeDisposable compositeDisposable) {
        super(apiService, schedulerProvider, compositeDisposable);
    }

    /**
     * The network check comes first and ends the call after stopping any pull-to-refresh and
     * showing the no-internet message. Otherwise the subscription is added to the shared
     * CompositeDisposable, with success going to handleConversationSuccess and failure to
     * handleConversationError along with the same chatId so the load can be retried.
     */
    @Override
    public void loadConversation(String chatId) {
        if (!getMvpView().isNetworkConnected()) {
            getMvpView().setRefreshing(false);
            getMvpView().showErrorMessage(R.string.no_internet_connection);
            return;
        }

        if (hasView()) {
            getMvpView().showLoading();
        }
        getCompositeDisposable().add(getDataManager().getConversation(
                getDataManager().getAccessToken(),
                chatId
        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(conversationModel -> handleConversationSuccess(conversationModel), throwable -> handleConversationError(chatId, throwable)));
    }

    /**
     * The conversation is shown; a null or empty response clears the message list instead.
     */
    private void handleConversationSuccess(ConversationDetailsModel conversationModel) throws Exception {
        if (!hasView()) return;

        getMvpView().hideProgress();

        if (conversationModel != null && conversationModel.getData() != null) {
            getMvpView().showConversation(conversationModel.getData());
        } else {
            getMvpView().clearMessages();
        }

    }

    /**
     * Clears the message list, then for RetrofitException failures stores the chat id under
     * PARAM_CONVERSATION_ID with key Get_Conversation_API, which retryApiCall maps back to
     * loadConversation. Other throwables only hide progress and clear the list.
     */
    private void handleConversationError(String chatId, Throwable throwable) throws Exception {
        if (!hasView()) return;

        getMvpView().hideProgress();
        getMvpView().clearMessages();

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CONVERSATION_ID", chatId);
        if (throwable instanceof RetrofitException)
            handleApiError((RetrofitException) throwable, bundle, "Get_Conversation_API");

    }

    /**
     * Rebuilds a failed call from the bundle its error handler filled, matching on the key that
     * handler gave handleApiError. Missing ints default to -1 and missing booleans to true, so a
     * retried message load clears the list unless the bundle says otherwise. Keys with no case
     * here, such as Delete_Conversation_API, Leave_Conversation_API, REPORT_CONVERSATION_API and
     * GET_CONVERSATION_PARTICIPANTS_API, reach default and do nothing.
     */
    @Override
    public void retryApiCall(Bundle bundle, String type) {
        switch (type) {
            case "Get_Conversation_API":
                loadConversation(bundle.getString("PARAM_CONVERSATION_ID"));
                break;
            case "Get_Check_Conversation_API":
                // The int stored under PARAM_PARTICIPANT_ID is the participant id that
                // findConversation sent to createConversation.
                findConversation(bundle.getInt("PARAM_PARTICIPANT_ID"));
                break;
            case "Update_Permission_API":
                // handleMuteError stores the mute value under PARAM_ACTION, and updateMuteStatus
                // supplies the mute type itself.
                updateMuteStatus(
                        bundle.getString("PARAM_CONVERSATION_ID"),
                        bundle.getInt("PARAM_ACTION", -1));
                break;
            case "Update_Conversation_API":
                updateConversation(
                        bundle.getString("PARAM_CONVERSATION_ID"),
                        bundle.getInt("PARAM_ACTION", -1),
                        bundle.getInt("PARAM_TYPE", -1));
                break;
            case "Start_Conversation_API":
                // getString and getParcelable return null for keys that are absent from the
                // bundle. A null URL then gives a text-only body, and a null MessageV2 means no
                // pending message is added on success.
                startConversation(
                        bundle.getString("PARAM_MESSAGE"),
                        bundle.getString("PARAM_MESSAGE_URL"),
                        (MessageV2) bundle.getParcelable("PARAM_MESSAGEV2"),
                        bundle.getInt("PARAM_CONVERSATION_SOURCE", -1),
                        bundle.getInt("PARAM_CONVERSATION_SOURCE_ID", -1));
                break;
            case "Get_Conversation_Message_API":
                // Keys match those handleMessagesError writes. A null last message id is the
                // first-page request, which is the only case in which handleMessagesSuccess shows
                // a pinned message.
                loadMessages(bundle.getBoolean("PARAM_TO_CLEAR", true),
                        bundle.getString("PARAM_CONVERSATION_ID", null),
                        bundle.getString("PARAM_LAST_MSG", null));
                break;
            case "Get_Parent_Conversation_Message_API":
                loadParentMessages(bundle.getBoolean("PARAM_TO_CLEAR", true),
                        bundle.getString("PARAM_CONVERSATION_ID", null),
                        bundle.getString("PARAM_PARENT_MSG", null),
                        bundle.getString("PARAM_CHILD_MSG", null));
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyMessageAction(int mode, String lastMessage, String lastMsgId) {
        getMvpView().onMessageAction(mode, lastMessage, lastMsgId);
    }

    /**
     * Finds the index just past "upload/" and passes it with the "w_300,h_300,e_blur:500/" segment
     * to DateFormatter.insertTransformation. For "img/upload/a.jpg", indexOf gives 4 and stIdx
     * becomes 11, the position right after that slash. When "upload/" is absent, indexOf returns
     * -1, so stIdx is 6 whatever the path.
     */
    @Override
    public String getBlurredImageUrl(String imagePath) {
        String LESSER_RES = "w_300,h_300,e_blur:500/";
        String preText = "upload/";
        String postText = LESSER_RES;

        int stIdx = imagePath.indexOf(preText) + preText.length();
        imagePath = DateFormatter.insertTransformation(imagePath, postText, stIdx);
        return imagePath;
    }

    /**
     * A null or empty id returns null without asking the data manager. Otherwise the path the data
     * manager holds for that message is returned as is.
     */
    @Override
    public String getDownloadedFilePath(String messageId) {
        if (messageId != null && !messageId.isEmpty())
            return getDataManager().getDownloadedFilePath(messageId);
        return null;
    }

    @Override
    public DbParticipant getCurrentParticipant() {
        return participant;
    }

    @Override
    public void updateMuteStatus(String conversationId, int mute) {
        if (!getMvpView().isNetworkConnected()) {
            getMvpView().setRefreshing(false);
            getMvpView().showErrorMessage(R.string.internet_connection_error);
            return;
        }

        if (hasView()) {
            getMvpView().showLoading();
        }
        String userId = getDataManager().getAccessToken();
        getCompositeDisposable().add(getDataManager().updateConversationPermission(
                userId,
                buildConversationUpdateParams(conversationId, mute, 4),
                ViewUtils.isValid(getDataManager().getOrgId()) ? getDataManager().getOrgId() : null,
                getDataManager().getUserId()

        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> handleMuteSuccess(mute, conversationId, response), throwable -> handleMuteError(conversationId, mute, throwable)));
    }

    @Override
    public String getAccessToken() {
        return getDataManager().getAccessToken();
    }

    @Override
    public void updateMessageStatus(String conversationId, String messageId) {
        getDataManager().updateMessageStatus(conversationId, messageId);
    }

    @Override
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    @Override
    public int getSignedInUserId() {
        return getDataManager().getUserId();
    }

    /**
     * Tries three sources in order: the message's own local path, then the path recorded for a
     * download of this message id, then the File that AudioStorageHelper resolves for the remote
     * URL. The first two open without further checks. The last opens only when a non-null File
     * comes back, so nothing happens when the attachment has not been stored.
     */
    @Override
    public void openAttachment(MessageV2 message) {
        String photoLocalPath = null;
        String photoUrl = null;

        if (message.getMessageAttachmentLocalPath() != null && !TextUtils.isEmpty(message.getMessageAttachmentLocalPath())) {
            photoLocalPath = message.getMessageAttachmentLocalPath();
            File file = new File(photoLocalPath);
            FileUtils2.openFile(getMvpView().getActivity(), file);
        } else if (!TextUtils.isEmpty(getDownloadedFilePath(message.getMessageId()))) {
            photoLocalPath = getDownloadedFilePath(message.getMessageId());
            File file = new File(photoLocalPath);
            FileUtils2.openFile(getMvpView().getActivity(), file);
        } else {
            photoUrl = message.getMessageAttachmentUrl();
            Attachment attachment = new Attachment();
            attachment.setUrl(photoUrl);
            File file = (File) AudioStorage.AudioStorageHelper.getAttachmentFile(getMvpView().getActivity(), attachment);
            if (file != null)
                FileUtils2.openFile(getMvpView().getActivity(), file);
        }
    }

    /**
     * A non-empty local path decides the answer alone: if that file is gone the result is false,
     * without checking the downloaded copy. Only when there is no local path does it look up the
     * download path and test whether that file exists.
     */
    @Override
    public boolean isAttachmentOnDevice(MessageV2 message) {
        if (!TextUtils.isEmpty(message.getMessageAttachmentLocalPath())) {
            String path = message.getMessageAttachmentLocalPath();
            File file = new File(path);
            return file.exists();
        } else {
            String path = getDownloadedFilePath(message.getMessageId());
            return path != null && !TextUtils.isEmpty(path) && new File(path).exists();
        }
    }

    /**
     * Returns at once without a view and, unlike most calls here, neither checks the network nor
     * shows loading. It passes 10 and 0 as the numeric arguments. On success the participant list,
     * with null entries removed, goes to showChatUsers. A null response or missing list only hides
     * progress.
     */
    @Override
    public void loadParticipants(String conversationId) {
        if (!hasView()) return;

        getCompositeDisposable().add(getDataManager().getParticipants(getDataManager().getAccessToken(), conversationId,
                null, 10, 0, getDataManager().getOrgId(), getDataManager().getUserId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<ParticipantsResponseModel>() {
                    @Override
                    public void accept(ParticipantsResponseModel participantsResponseModel) {
                        if (!hasView()) return;

                        getMvpView().hideProgress();
                        if (participantsResponseModel != null && participantsResponseModel.getParticipantsResponse() != null && participantsResponseModel.getParticipantsResponse().getParticipantList() != null) {
                            ArrayList<ChatUser> chatUsers = participantsResponseModel.getParticipantsResponse().getParticipantList();
                            getMvpView().showChatUsers(removeNullParticipants(chatUsers));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (!hasView()) return;
                        getMvpView().hideProgress();
                        Bundle bundle = new Bundle();
                        bundle.putString("PARAM_CONVERSATION_ID", conversationId);
                        if (throwable instanceof RetrofitException)
                            handleApiError((RetrofitException) throwable, bundle, "GET_CONVERSATION_PARTICIPANTS_API");
                    }
                }));
    }


    /**
     * Sends a body holding only the conversation id. The org id goes only when ViewUtils.isValid
     * accepts it and null otherwise, and the signed-in user id is sent alongside.
     */
    @Override
    public void leaveGroup(String chatId) {
        if (!getMvpView().isNetworkConnected()) {
            getMvpView().setRefreshing(false);
            getMvpView().showErrorMessage(R.string.internet_connection_error);
            return;
        }
        if (hasView()) {
            getMvpView().showLoading();
        }
        getCompositeDisposable().add(getDataManager().leaveConversation(
                getDataManager().getAccessToken(),
                buildLeaveParams(chatId),
                ViewUtils.isValid(getDataManager().getOrgId()) ? getDataManager().getOrgId() : null,
                getDataManager().getUserId()
        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> handleLeaveSuccess(response), throwable -> handleLeaveError(chatId, throwable)));
    }

    /**
     * Builds an unsent MessageV2 locally and hands it to updateMessage, with no network request
     * made here. A photo makes it type 2, with the file name as its text and the path's extension,
     * dot included, as its attachment type; for "pic.jpg" that is ".jpg". Without a photo it is
     * type 1 with the typed text. The reply parent is attached only when isReply is true and the
     * details are non-null.
     */
    @Override
    public void prepareMessage(File photoFile, int isAttachmentMessageTypeImage, String messageText, boolean isReply, ParentMessageDetails parentMessageDetails) {
        if (!hasView()) return;

        MessageV2 message = new MessageV2();
        if (getConversation2() != null && getConversation2().getConversationId() != null) {
            message.setConversationId(getConversation2().getConversationId());
        }
        message.setMessageStatus(MessageStatus.NOT_SENT.getStatus());
        message.setMessageText(messageText);
        message.setMessageTime(getMvpView().getSearchQuery());
        if (photoFile != null) {
            message.setMessageText(photoFile.getName());
            message.setMessageAttachmentLocalPath(photoFile.getAbsoluteFile().toString());
            // getLocalAttachmentExtension needs a dot in the path: without one, lastIndexOf
            // returns -1 and substring throws.
            message.setMessageAttachmentType(getLocalAttachmentExtension(message));
            message.setMessageType(2);
        } else {
            message.setMessageType(1);
        }
        message.setUserId(getDataManager().getUserId());
        message.setUserName(getDataManager().getUserName());
        message.setUserImageUrl(getDataManager().getUserImageUrl());
        if (isReply && parentMessageDetails != null) {
            message.setParentMessageDetails(parentMessageDetails);
        }
        message.setMessageIdentifierKey(getMvpView().getMessageText());

        // Analytics is wrapped so that a failure there is passed to FileUtils.logError and does
        // not stop the message from reaching updateMessage.
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("replied_message", isReply);
            EventLogger.logEvent("chat_message_sent", map, ValmeraApplication.appContext);
        } catch (Exception e) {
            FileUtils.logError(e);
        }

        getMvpView().updateMessage(message);
    }

    /**
     * Follows the same network and loading pattern as the other write calls, and the body lists
     * every removed id under _messageIdList. Success reports code 2 with YES and reloads the
     * conversation. Failure clears the list and keeps the ids in the retry bundle.
     */
    @Override
    public void deleteMessages(String chatId, List<String> removedMessages) {
        if (!getMvpView().isNetworkConnected()) {
            getMvpView().setRefreshing(false);
            getMvpView().showErrorMessage(R.string.internet_connection_error);
            return;
        }
        if (hasView()) {
            getMvpView().showLoading();
        }
        getCompositeDisposable().add(getDataManager().deleteMessages(
                getDataManager().getAccessToken(),
                buildDeleteMessagesParams(chatId, removedMessages),
                ViewUtils.isValid(getDataManager().getOrgId()) ? getDataManager().getOrgId() : null,
                getDataManager().getUserId()
        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> handleDeleteMessagesSuccess(chatId, response), throwable -> handleDeleteMessagesError(chatId, removedMessages, throwable)));
    }

    @Override
    public void setParticipant(DbParticipant participant) {
        this.participant = participant;
    }

    @Override
    public Conversation getConversation2() {
        return this.conversation;
    }

    @Override
    public boolean hasMoreMessages() {
        return hasMoreMessages;
    }

    @Override
    public boolean isLoadingMessages() {
        return isLoading;
    }

    /**
     * Returns false while no conversation is set; otherwise it compares the conversation's type
     * with the GROUP value.
     */
    @Override
    public boolean isGroup() {
        return conversation != null && conversation.getConversationType() == AppConstants.ConversationType.GROUP.getValue();
    }

    /**
     * type picks which flag buildConversationUpdateParams sets to action: type 3 with action 1
     * gives {"_conversationId": id, "clearConversation": 1}. The same type and action reach
     * onMessageRangeChanged on success, and the conversation is reloaded unless type is 1.
     */
    @Override
    public void updateConversation(String conversationId, int action, int type) {
        if (!getMvpView().isNetworkConnected()) {
            getMvpView().setRefreshing(false);
            getMvpView().showErrorMessage(R.string.internet_connection_error);
            return;
        }
        if (hasView()) {
            getMvpView().showLoading();
        }
        String userId = getDataManager().getAccessToken();
        getCompositeDisposable().add(getDataManager().updateConversation(
                userId,
                buildConversationUpdateParams(conversationId, action, type),
                ViewUtils.isValid(getDataManager().getOrgId()) ? getDataManager().getOrgId() : null,
                getDataManager().getUserId()
        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> handleUpdateSuccess(type, action, conversationId, response), throwable -> handleUpdateError(conversationId, action, type, throwable)));
    }

    /**
     * The paging methods call this before each request and again in both of their handlers.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * name must be non-null, since trim is called on it directly.
     */
    @Override
    public String trimName(String name) {
        return name.trim();
    }

    /**
     * Skips the network check used by most calls. When the response holds data it goes to
     * showReportResult, and progress is hidden either way.
     */
    @Override
    public void loadReportReasons() {
        if (hasView()) {
            getMvpView().showLoading();
        }
        String userId = getAccessToken();
        getCompositeDisposable().add(getDataManager().getReportConversationMeta(
                userId,
                ViewUtils.isValid(getDataManager().getOrgId()) ? getDataManager().getOrgId() : null,
                getDataManager().getUserId()

        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> handleReportMetaSuccess(response), throwable -> handleReportMetaError(throwable)));
    }

    /**
     * Expects the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' and renders it in DISPLAY_DATE_FORMAT; the
     * conversion itself is done by DateTimeFormatter.
     */
    @Override
    public String formatDisplayDate(String createdAt) {
        return DateTimeFormatter.INSTANCE.formatDate(createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateTimeFormatter.DISPLAY_DATE_FORMAT);
    }

    /**
     * Returns the URL's tail from the last dot, dot included, so "files/a.pdf" gives ".pdf". A
     * null URL returns null, and a URL with no dot makes substring(-1) throw.
     */
    @Override
    public String getAttachmentExtension(MessageV2 message) {
        String photoUrl = message.getMessageAttachmentUrl();
        if (photoUrl != null)
            return photoUrl.substring(photoUrl.lastIndexOf("."));
        return null;
    }

    /**
     * A null or empty time returns "" before any parsing is attempted.
     */
    @Override
    public String formatDisplayTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        return DateTimeFormatter.INSTANCE.formatDate(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateTimeFormatter.DISPLAY_TIME_FORMAT);
    }

    @Override
    public int getSignedInUserType() {
        return getDataManager().getUserType();
    }

    /**
     * Uses the same last-dot rule on the local path but with no null check, so the path must be
     * non-null and contain a dot.
     */
    public String getLocalAttachmentExtension(MessageV2 message) {
        String photoLocalPath = message.getMessageAttachmentLocalPath();
        return photoLocalPath.substring(photoLocalPath.lastIndexOf("."));
    }

    @Override
    public void setMessages(ArrayList<DbMessage> dbMessages) {
        this.messages = dbMessages;
    }

    /**
     * Sends the report object unchanged, with no network check and no loading indicator. Success
     * passes the whole response to showApiResponse.
     */
    @Override
    public void reportAbuse(ReportAbusiveChat reportAbusiveChat) {
        getCompositeDisposable().add(getDataManager().reportConversation(
                getAccessToken(),
                reportAbusiveChat,
                ViewUtils.isValid(getDataManager().getOrgId()) ? getDataManager().getOrgId() : null,
                getDataManager().getUserId()

        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> handleReportSuccess(response), throwable -> handleReportError(throwable)));
    }

    /**
     * When offline it also calls refreshChat before showing the error. With no current participant
     * it returns silently, because the body needs that participant's user id. The handlers receive
     * messageV2 and the source values so they can attach the pending message or fill a retry
     * bundle.
     */
    @Override
    public void startConversation(String message, String photoUrl, MessageV2 messageV2, int conversationType, int groupId) {
        if (!getMvpView().isNetworkConnected()) {
            getMvpView().setRefreshing(false);
            getMvpView().refreshChat();
            getMvpView().showErrorMessage(R.string.internet_connection_error);
            return;
        }

        if (getCurrentParticipant() == null) return;

        if (hasView()) {
            getMvpView().showLoading();
        }
        getCompositeDisposable().add(getDataManager().startConversation(
                getDataManager().getAccessToken(),
                buildStartConversationParams(getCurrentParticipant().getUserId(), message, photoUrl, conversationType, groupId),
                ViewUtils.isValid(getDataManager().getOrgId()) ? getDataManager().getOrgId() : null,
                getDataManager().getUserId()
        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> handleStartConversationSuccess(messageV2, response), throwable -> handleStartConversationError(message, conversationType, groupId, throwable)));
    }

    /**
     * Needs a chat id and both message ids, and any missing one ends the call. It also ends while
     * isLoading is true, so a parent load never starts while this or a loadMessages request is in
     * flight.
     */
    @Override
    public void loadParentMessages(boolean toClear, String chatId, String parentMessageId, String childMessageId) {
        if (chatId == null)
            return;

        if (ViewUtils.isEmpty(parentMessageId) || ViewUtils.isEmpty(childMessageId))
            return;

        if (isLoading) {
            return;
        }

        setLoading(true);

        if (hasView())
            getMvpView().showLoading();

        String userId = getDataManager().getAccessToken();
        getCompositeDisposable().add(getDataManager().getParentMessages(
                userId,
                chatId,
                parentMessageId,
                childMessageId,
                ViewUtils.isValid(getDataManager().getOrgId()) ? getDataManager().getOrgId() : null,
                getDataManager().getUserId()
        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> handleParentMessagesSuccess(toClear, response), throwable -> handleParentMessagesError(toClear, chatId, parentMessageId, childMessageId, throwable)));
    }

    /**
     * Asks createConversation about participantId. An existing conversation, meaning isExisting
     * equals YES with a non-null id, triggers loadParticipants and a clearing loadMessages. Any
     * other result only hides the empty state. Progress is hidden in both cases, and the response
     * and its conversation detail must be non-null.
     */
    @Override
    public void findConversation(int participantId) {

        if (hasView())
            getMvpView().showLoading();
        getCompositeDisposable().add(getDataManager().createConversation(
                getDataManager().getAccessToken(),
                participantId,
                ViewUtils.isValid(getDataManager().getOrgId()) ? getDataManager().getOrgId() : null,
                getDataManager().getUserId()
        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(new Consumer<CreateConversationResponse>() {
                    @Override
                    public void accept(CreateConversationResponse createConversationResponse) {
                        if (!hasView()) return;

                        if (createConversationResponse.getConversationDetail().getIsExisting() == AppConstants.YesNo.YES.getValue() && createConversationResponse.getConversationDetail().getConversationId() != null) {
                            String chatId = createConversationResponse.getConversationDetail().getConversationId();
                            loadParticipants(chatId);
                            loadMessages(true, chatId, null);
                        } else {
                            getMvpView().hideEmptyState();
                        }
                        getMvpView().hideProgress();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (!hasView()) return;
                        getMvpView().hideProgress();
                        Bundle bundle = new Bundle();
                        bundle.putInt("PARAM_PARTICIPANT_ID", participantId);
                        if (throwable instanceof RetrofitException)
                            handleApiError((RetrofitException) throwable, bundle, "Get_Check_Conversation_API");
                    }
                }));
    }

    /**
     * TextUtils.isEmpty already covers null, so the result is true only for a non-empty URL.
     */
    @Override
    public boolean hasAttachmentUrl(MessageV2 message) {
        String photoUrl = message.getMessageAttachmentUrl();
        return photoUrl != null && !TextUtils.isEmpty(photoUrl);
    }

    /**
     * Same last-dot rule on a plain string: "a/b.tar.gz" gives ".gz", and a string with no dot
     * throws.
     */
    @Override
    public String getFileExtension(String data) {
        return data.substring(data.lastIndexOf("."));
    }

    /**
     * The file name is everything after the URL's last slash, so "files/report.pdf" saves as
     * "report.pdf", and a URL with no slash keeps its whole text. When the storage directory is
     * null nothing starts and the fragment gets no callback. On failure the fragment receives the
     * server error message, or "" when there is none; on success it receives storagePath and the
     * file name joined by "/".
     */
    @Override
    public void downloadFile(String imageUrl, FileDownloadFragment folderListFragment) {
        Attachment attachment = new Attachment();
        attachment.setUrl(imageUrl);
        String storagePath = AudioStorage.AudioStorageHelper.getStorageDirectory(getMvpView().getActivity());
        String fileName = attachment.getUrl().substring(attachment.getUrl().lastIndexOf("/") + 1);

        if (storagePath != null) {
            PRDownloader.download(imageUrl, storagePath, fileName).build().start(new OnDownloadListener() {
                @Override
                public void onError(Error result) {
                    String path = "";
                    if (result.getServerErrorMessage() != null) {
                        path = result.getServerErrorMessage();
                    }
                    folderListFragment.onDownloadFailed(path);
                }

                @Override
                public void onDownloadComplete() {
                    folderListFragment.onDownloadComplete(storagePath + "/" + fileName);
                }
            });
        }
    }

    @Override
    public void markAsRead(String chatId) {
        getMvpView().markAsRead(chatId);
    }

    /**
     * Formats the message timestamp with DISPLAY_TIME_FORMAT and compares it, ignoring case, with
     * today's date from the formatter. A match gives the "today" resource, a
     * DateFormatter.isYesterday match gives "yesterday", and anything else returns the formatted
     * text itself.
     */
    @Override
    public String getDayLabel(String date) {
        DateTimeFormatter formatter = DateTimeFormatter.INSTANCE;
        String todayDate = formatter.getTodayDate();
        String messageDate = formatter.formatDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateTimeFormatter.DISPLAY_TIME_FORMAT);

        if (todayDate.equalsIgnoreCase(messageDate))
            return ValmeraApplication.appContext.getString(R.string.today);
        else if (DateFormatter.isYesterday(DateTimeFormatter.DISPLAY_TIME_FORMAT, todayDate, messageDate)) {
            return ValmeraApplication.appContext.getString(R.string.yesterday);
        } else {
            return messageDate;
        }
    }

    /**
     * lastMsgId is the paging cursor, and null asks for the first page. toClear sets
     * hasMoreMessages true first, so a clearing reload always passes the guard below, even during
     * another load. The org id becomes null only when it equals -1, whereas the other calls use
     * ViewUtils.isValid.
     */
    @Override
    public void loadMessages(boolean toClear, String chatId, String lastMsgId) {
        if (chatId == null)
            return;

        if (toClear)
            hasMoreMessages = true;


        // The call is skipped only when a load is running and no more pages exist. While a load is
        // in flight and hasMoreMessages is still true, a second request is sent.
        if (isLoading && !hasMoreMessages)
            return;

        setLoading(true);

        if (hasView())
            getMvpView().showLoading();

        String userId = getDataManager().getAccessToken();
        getCompositeDisposable().add(getDataManager().getConversationMessages(
                userId,
                chatId,
                lastMsgId,
                getDataManager().getOrgId() == -1 ? null : getDataManager().getOrgId(),
                getDataManager().getUserId()
        )
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> handleMessagesSuccess(lastMsgId, toClear, response), throwable -> handleMessagesError(toClear, chatId, lastMsgId, throwable)));
    }

    /**
     * Copies non-null entries into a new list in their original order, so [a, null, b] becomes [a,
     * b]. The input list is left as it was and must itself be non-null.
     */
    public final ArrayList<MessageV2> removeNullMessages(ArrayList<MessageV2> messages) {
        ArrayList<MessageV2> tempMessages = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) != null)
                tempMessages.add(messages.get(i));
        }
        return tempMessages;
    }

    /**
     * Applies the same filtering to participants and returns a new ArrayList typed as a List.
     */
    public final List<ChatUser> removeNullParticipants(List<ChatUser> chatUsers) {
        ArrayList<ChatUser> tempParticipants = new ArrayList<>();
        for (int i = 0; i < chatUsers.size(); i++) {
            if (chatUsers.get(i) != null)
                tempParticipants.add(chatUsers.get(i));
        }
        return tempParticipants;
    }

    // type selects which conversation flag receives the action value
    public final JsonObject buildConversationUpdateParams(String actionsId, int action, int type) {
        JsonObject object = new JsonObject();
        object.addProperty("_conversationId", actionsId);
        switch (type) {
            case 4:
                object.addProperty("isMute", action);
                break;
            case 5:
                object.addProperty("replyStatus", action);
                break;
            case 2:
                object.addProperty("messageId", action);
                break;
            case 3:
                object.addProperty("clearConversation", action);
                break;
            case 1:
                object.addProperty("deleteConversation", action);
                break;
            default:
                break;
        }
        return object;
    }

    /**
     * The body is {"_conversationId": id} with nothing else.
     */
    public final JsonObject buildLeaveParams(String actionsId) {
        JsonObject object = new JsonObject();
        object.addProperty("_conversationId", actionsId);
        return object;
    }

    /**
     * Ids keep their order. An empty list yields an empty _messageIdList array, and a null list
     * throws in the loop.
     */
    public final JsonObject buildDeleteMessagesParams(String actionsId, List<String> removedMessages) {
        JsonObject object = new JsonObject();
        object.addProperty("_conversationId", actionsId);
        JsonArray array = new JsonArray();
        for (String str : removedMessages) {
            array.add(str);
        }
        object.add("_messageIdList", array);
        return object;
    }

    /**
     * conversationType is always written as 1. The method's conversationType argument goes to
     * conversationSource instead and groupId to conversationSourceId, and both are left out when
     * that argument is -1. For userId 7, source 3, group 12 and message "hi" with no photo the
     * body is
     * {"conversationType":1,"participantList":[7],"conversationSource":3,"conversationSourceId":12,"messageDetails":{"type":1,"message":"hi"}}.
     * A photo URL is used only when the message is non-empty.
     */
    public final JsonObject buildStartConversationParams(int userId, String message, String photoUrl, int conversationType, int groupId) {
        JsonObject object = new JsonObject();
        object.addProperty("conversationType", 1);
        JsonArray array = new JsonArray();
        array.add(userId);
        object.add("participantList", array);
        if (conversationType != -1)
            object.addProperty("conversationSource", conversationType);
        if (conversationType != -1)
            object.addProperty("conversationSourceId", groupId);
        if (ViewUtils.isNotEmpty(message)) {
            JsonObject object1 = new JsonObject();
            if (ViewUtils.isNotEmpty(photoUrl)) {
                object1.addProperty("attachmentUrl", photoUrl);
                // The attachment type is the URL from its last dot onward, so "x/pic.png" gives
                // ".png" with type 2.
                object1.addProperty("attachmentType", photoUrl.substring(photoUrl.lastIndexOf(".")));
                object1.addProperty("type", 2);
            } else {
                object1.addProperty("type", 1);
            }
            object1.addProperty("message", message);
            object.add("messageDetails", object1);
        }
        return object;
    }

    /**
     * The view first receives the response's conversation. The pinned message is shown only on a
     * first-page load (lastMsgId null) whose conversation carries pinned details. The response
     * data and its message list must be non-null.
     */
    private void handleMessagesSuccess(String lastMsgId, boolean toClear, ConversationMessagesResponse response) throws Exception {
        if (!hasView()) return;

        // An empty page means the start of the history has been reached. A later paging call made
        // while isLoading is still true will then be ignored by loadMessages.
        hasMoreMessages = response.getData().getMessages().size() != 0;
        getMvpView().showConversation(response.getData().getConversation());

        if (lastMsgId == null && response.getData().getConversation() != null && response.getData().getConversation().getPinnedMessageDetails() != null) {
            getMvpView().showPinnedMessage(conversation.getPinnedMessageDetails());
        }

        setLoading(false);
        getMvpView().hideProgress();
        // The reversal is done in place on the response list, so the view gets the page in the
        // opposite of the order received, with nulls removed; toClear tells it whether to replace
        // or extend its list.
        Collections.reverse(response.getData().getMessages());
        getMvpView().showMessages(toClear, removeNullMessages(response.getData().getMessages()));
    }

    /**
     * Clears isLoading so that later loads can run, then shows the empty state. It stores toClear,
     * the chat id and the cursor under the keys retryApiCall reads for
     * Get_Conversation_Message_API.
     */
    private void handleMessagesError(boolean toClear, String chatId, String lastMsgId, Throwable throwable) throws Exception {
        if (!hasView()) return;
        setLoading(false);
        getMvpView().hideProgress();

        getMvpView().showEmptyState();

        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TO_CLEAR", toClear);
        bundle.putString("PARAM_CONVERSATION_ID", chatId);
        bundle.putString("PARAM_LAST_MSG", lastMsgId);
        if (throwable instanceof RetrofitException)
            handleApiError((RetrofitException) throwable, bundle, "Get_Conversation_Message_API");

    }

    /**
     * Stamps the new conversation id on the pending message before adding it to the view, and
     * stores the id in ValmeraApplication.session. A clearing loadMessages for that id then
     * rebuilds the list from the server.
     */
    private void handleStartConversationSuccess(MessageV2 messageV2, CreateConversationResponse createConversationResponse) throws Exception {
        if (!hasView()) return;

        getMvpView().hideProgress();


        String conversationId = createConversationResponse.getConversationDetail().getConversationId();

        if (messageV2 != null) {
            messageV2.setConversationId(conversationId);
            getMvpView().addMessage(messageV2);
        }

        ValmeraApplication.session = conversationId;

        loadMessages(true, conversationId, null);
    }

    /**
     * Scrolls the view to the bottom, then for RetrofitException failures stores the message text
     * and the two source values for the Start_Conversation_API retry.
     */
    private void handleStartConversationError(String message, int conversationType, int conversationSourceId, Throwable throwable) throws Exception {
        if (!hasView()) return;

        getMvpView().hideProgress();
        getMvpView().scrollToBottom();

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_MESSAGE", message);
        bundle.putInt("PARAM_CONVERSATION_SOURCE", conversationType);
        bundle.putInt("PARAM_CONVERSATION_SOURCE_ID", conversationSourceId);

        if (throwable instanceof RetrofitException)
            handleApiError((RetrofitException) throwable, bundle, "Start_Conversation_API");
    }

    /**
     * Reports code 2 with YES to onMessageRangeChanged, then loadConversation refetches the
     * conversation, running its own network check.
     */
    private void handleDeleteMessagesSuccess(String chatId, BaseResponseModel baseResponseModel) throws Exception {
        if (!hasView()) return;
        getMvpView().hideProgress();
        getMvpView().onMessageRangeChanged(2, AppConstants.YesNo.YES.getValue());
        loadConversation(chatId);
    }

    /**
     * The cast requires removedMessages to be an ArrayList, since any other List type throws
     * ClassCastException here.
     */
    private void handleDeleteMessagesError(String chatId, List<String> removedMessages, Throwable throwable) throws Exception {
        if (!hasView()) return;
        getMvpView().hideProgress();
        getMvpView().clearMessages();

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CONVERSATION_ID", chatId);
        bundle.putStringArrayList("PARAM_LIST", (ArrayList<String>) removedMessages);
        if (throwable instanceof RetrofitException)
            handleApiError((RetrofitException) throwable, bundle, "Delete_Conversation_API");

    }

    private void handleLeaveSuccess(BaseResponseModel response) throws Exception {
        if (!hasView()) return;

        getMvpView().hideProgress();
        getMvpView().showProgress();
    }

    /**
     * Stores only the chat id, under Leave_Conversation_API.
     */
    private void handleLeaveError(String chatId, Throwable throwable) throws Exception {
        if (!hasView()) return;
        getMvpView().hideProgress();
        getMvpView().clearMessages();

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CONVERSATION_ID", chatId);
        if (throwable instanceof RetrofitException)
            handleApiError((RetrofitException) throwable, bundle, "Leave_Conversation_API");

    }

    /**
     * Progress is not touched, because reportAbuse shows no loading indicator.
     */
    private void handleReportSuccess(BaseResponseModel response) throws Exception {
        if (!hasView()) return;
        getMvpView().showApiResponse(response);
    }

    /**
     * The bundle stays empty, since the report object is not kept for this handler.
     */
    private void handleReportError(Throwable throwable) throws Exception {
        if (!hasView()) return;
        getMvpView().hideProgress();
        Bundle bundle = new Bundle();
        if (throwable instanceof RetrofitException)
            handleApiError((RetrofitException) throwable, bundle, "REPORT_CONVERSATION_API");

    }

    /**
     * showReportResult is called only for non-null data, and progress is hidden afterwards in
     * either case.
     */
    private void handleReportMetaSuccess(ReportConversationModel response) throws Exception {
        if (!hasView()) return;

        if (response.getData() != null)
            getMvpView().showReportResult(response.getData());

        getMvpView().hideProgress();
    }

    private void handleReportMetaError(Throwable throwable) throws Exception {
        if (!hasView()) return;
        getMvpView().hideProgress();
        Bundle bundle = new Bundle();
        if (throwable instanceof RetrofitException)
            handleApiError((RetrofitException) throwable, bundle, "GET_REPORT_CONVERSATION_META_API");
    }


    /**
     * Type 1, the deleteConversation flag, skips the reload; every other type refetches the
     * conversation.
     */
    private void handleUpdateSuccess(int type, int action, String chatId, BaseResponseModel response) throws Exception {
        if (!hasView()) return;
        getMvpView().hideProgress();
        getMvpView().onMessageRangeChanged(type, action);
        if (type != 1)
            loadConversation(chatId);
    }

    /**
     * Stores all three arguments so that retryApiCall can call updateConversation again with the
     * same values.
     */
    private void handleUpdateError(String chatId, int action, int type, Throwable throwable) throws Exception {
        if (!hasView()) return;
        getMvpView().hideProgress();
        getMvpView().clearMessages();

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CONVERSATION_ID", chatId);
        bundle.putInt("PARAM_ACTION", action);
        bundle.putInt("PARAM_TYPE", type);
        if (throwable instanceof RetrofitException)
            handleApiError((RetrofitException) throwable, bundle, "Update_Conversation_API");

    }


    /**
     * Reports the fixed code 4, the same value updateMuteStatus passes as the isMute type, then
     * reloads the conversation.
     */
    private void handleMuteSuccess(int mute, String chatId, BaseResponseModel response) throws Exception {
        if (!hasView()) return;
        getMvpView().hideProgress();
        getMvpView().onMessageRangeChanged(4, mute);
        loadConversation(chatId);
    }

    /**
     * Stores only the id and the mute value, because the Update_Permission_API retry calls
     * updateMuteStatus, which adds type 4 itself.
     */
    private void handleMuteError(String chatId, int mute, Throwable throwable) throws Exception {
        if (!hasView()) return;
        getMvpView().hideProgress();
        getMvpView().clearMessages();

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CONVERSATION_ID", chatId);
        bundle.putInt("PARAM_ACTION", mute);
        if (throwable instanceof RetrofitException)
            handleApiError((RetrofitException) throwable, bundle, "Update_Permission_API");

    }

    /**
     * Unlike handleMessagesSuccess it leaves hasMoreMessages and the pinned message alone. It
     * clears isLoading, reverses the list in place and sends it to showMessages without nulls.
     */
    private void handleParentMessagesSuccess(boolean toClear, ConversationMessagesResponse response) throws Exception {
        if (!hasView()) return;

        setLoading(false);
        getMvpView().hideProgress();
        Collections.reverse(response.getData().getMessages());
        getMvpView().showMessages(toClear, removeNullMessages(response.getData().getMessages()));
    }

    /**
     * lastMsgId and id hold the parent and child message ids and are stored under PARAM_PARENT_MSG
     * and PARAM_CHILD_MSG for the retry.
     */
    private void handleParentMessagesError(boolean toClear, String chatId, String lastMsgId, String id, Throwable throwable) throws Exception {
        if (!hasView()) return;
        setLoading(false);
        getMvpView().hideProgress();

        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TO_CLEAR", toClear);
        bundle.putString("PARAM_CONVERSATION_ID", chatId);
        bundle.putString("PARAM_PARENT_MSG", lastMsgId);
        bundle.putString("PARAM_CHILD_MSG", id);
        if (throwable instanceof RetrofitException)
            handleApiError((RetrofitException) throwable, bundle, "Get_Parent_Conversation_Message_API");

    }


}
