/*
 * Gson fills the annotated fields from the messages endpoint, and the chat window fills them
 * through the setters for a message it builds itself. Being Parcelable, a message can be passed
 * inside a Bundle or Intent: writeToParcel flattens every field, and CREATOR rebuilds it through
 * the Parcel constructor. The nested reply target is parceled the same way through
 * ParentMessageDetails. The two unannotated fields at the end also travel in the parcel, so a
 * message still being sent keeps its local file path and identifier key.
 */
package co.valmera.app.data.model.chatV2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A chat message as the messages endpoint sends it (type 1 text, 2 attachment), or as the chat
 * window builds it before it is sent (status NOT_SENT, a local attachment path).
 */
public class MessageV2 implements Parcelable {
    @Expose @SerializedName("messageId") private String messageId;
    @Expose @SerializedName("conversationId") private String conversationId;
    @Expose @SerializedName("messageText") private String messageText;
    @Expose @SerializedName("messageType") private int messageType;
    @Expose @SerializedName("messageTime") private String messageTime;
    /**
     * Holds the int of a MessageStatus, for example 1 for SENT. MessageStatus.of turns it back
     * into the enum and gives NOT_SENT for any value it does not know.
     */
    @Expose @SerializedName("messageStatus") private int messageStatus;
    @Expose @SerializedName("messageAttachmentUrl") private String messageAttachmentUrl;
    @Expose @SerializedName("messageAttachmentType") private String messageAttachmentType;
    /**
     * Is 0 when the JSON has no userId, because it is a primitive int.
     */
    @Expose @SerializedName("userId") private int userId;
    @Expose @SerializedName("userName") private String userName;
    @Expose @SerializedName("userImageUrl") private String userImageUrl;
    @Expose @SerializedName("parentMessageDetails") private ParentMessageDetails parentMessageDetails;
    /** The file on this device that an attachment message was made from. */
    private String messageAttachmentLocalPath;
    /** Tells a message built here apart from the others until the server gives it an id. */
    private String messageIdentifierKey;

    public MessageV2() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one method
     * must go in the same position in the other, or every value after it is read into the wrong
     * field.
     */
    protected MessageV2(Parcel in) {
        messageId = in.readString();
        conversationId = in.readString();
        messageText = in.readString();
        messageType = in.readInt();
        messageTime = in.readString();
        messageStatus = in.readInt();
        messageAttachmentUrl = in.readString();
        messageAttachmentType = in.readString();
        userId = in.readInt();
        userName = in.readString();
        userImageUrl = in.readString();
        // The class loader of ParentMessageDetails lets Android find that class's CREATOR. A reply
        // target written as null is read back as null.
        parentMessageDetails = in.readParcelable(ParentMessageDetails.class.getClassLoader());
        messageAttachmentLocalPath = in.readString();
        messageIdentifierKey = in.readString();
    }

    /**
     * Each write here has a matching read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(conversationId);
        dest.writeString(messageText);
        dest.writeInt(messageType);
        dest.writeString(messageTime);
        dest.writeInt(messageStatus);
        dest.writeString(messageAttachmentUrl);
        dest.writeString(messageAttachmentType);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(userImageUrl);
        dest.writeParcelable(parentMessageDetails, flags);
        dest.writeString(messageAttachmentLocalPath);
        dest.writeString(messageIdentifierKey);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the message holds no file descriptors.
        return 0;
    }

    /**
     * Android's Parcelable contract requires a public static CREATOR. Android uses it both to
     * rebuild single messages and to make typed arrays of them.
     */
    public static final Creator<MessageV2> CREATOR = new Creator<MessageV2>() {
        @Override
        public MessageV2 createFromParcel(Parcel in) {
            return new MessageV2(in);
        }

        @Override
        public MessageV2[] newArray(int size) {
            return new MessageV2[size];
        }
    };

    /**
     * Plain accessors with no checks. A setter stores exactly what it is given, including null.
     */
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getConversationId() { return conversationId; }
    public void setConversationId(String conversationId) { this.conversationId = conversationId; }
    public String getMessageText() { return messageText; }
    public void setMessageText(String messageText) { this.messageText = messageText; }
    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
    public String getMessageTime() { return messageTime; }
    public void setMessageTime(String messageTime) { this.messageTime = messageTime; }
    public int getMessageStatus() { return messageStatus; }
    public void setMessageStatus(int messageStatus) { this.messageStatus = messageStatus; }
    public String getMessageAttachmentUrl() { return messageAttachmentUrl; }
    public void setMessageAttachmentUrl(String messageAttachmentUrl) { this.messageAttachmentUrl = messageAttachmentUrl; }
    public String getMessageAttachmentType() { return messageAttachmentType; }
    public void setMessageAttachmentType(String messageAttachmentType) { this.messageAttachmentType = messageAttachmentType; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserImageUrl() { return userImageUrl; }
    public void setUserImageUrl(String userImageUrl) { this.userImageUrl = userImageUrl; }
    public ParentMessageDetails getParentMessageDetails() { return parentMessageDetails; }
    public void setParentMessageDetails(ParentMessageDetails parentMessageDetails) { this.parentMessageDetails = parentMessageDetails; }
    public String getMessageAttachmentLocalPath() { return messageAttachmentLocalPath; }
    public void setMessageAttachmentLocalPath(String messageAttachmentLocalPath) { this.messageAttachmentLocalPath = messageAttachmentLocalPath; }
    public String getMessageIdentifierKey() { return messageIdentifierKey; }
    public void setMessageIdentifierKey(String messageIdentifierKey) { this.messageIdentifierKey = messageIdentifierKey; }
}
