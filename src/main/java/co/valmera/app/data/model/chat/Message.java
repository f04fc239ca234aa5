/*
 * Holds one chat message as received in JSON, with Gson mapping keys such as messageText and
 * _messageId onto the fields. Android components can pass it around as a Parcelable. writeToParcel
 * and the Parcel constructor move the seven fields in the same order, which starts with messageId
 * rather than following the declaration order. MESSAGE_TYPE lists three lowercase type strings,
 * while the messageType field itself stays a plain String.
 */
package co.valmera.app.data.model.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message implements Parcelable {

    /**
     * Starts as an empty string. Gson builds the object with the no-arg constructor, so when the
     * JSON lacks messageText the field keeps ""; attachmentUrl below works the same way.
     */
    @Expose @SerializedName("messageText") private String message = "";
    @Expose @SerializedName("messageType") private String messageType;
    @Expose @SerializedName("senderUserId") private int senderId;
    @Expose @SerializedName("senderName") private String senderName;
    @Expose @SerializedName("_messageId") private String messageId;
    @Expose @SerializedName("attachmentUrl") private String attachmentUrl= "";
    @Expose @SerializedName("messageCreatedAt") private String messageCreatedAt;

    public Message() {
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageCreatedAt() {
        return messageCreatedAt;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public int getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageCreatedAt(String messageCreatedAt) {
        this.messageCreatedAt = messageCreatedAt;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in Message(Parcel): messageId, senderId, senderName,
        // message, messageType, attachmentUrl, messageCreatedAt.
        dest.writeString(this.messageId);
        dest.writeInt(this.senderId);
        dest.writeString(this.senderName);
        dest.writeString(this.message);
        dest.writeString(this.messageType);
        dest.writeString(this.attachmentUrl);
        dest.writeString(this.messageCreatedAt);
    }

    /**
     * Values read here replace the empty-string defaults, so a null written for message or
     * attachmentUrl comes back as null, not "".
     */
    public Message(Parcel in) {
        this.messageId = in.readString();
        this.senderId = in.readInt();
        this.senderName = in.readString();
        this.message = in.readString();
        this.messageType = in.readString();
        this.attachmentUrl = in.readString();
        this.messageCreatedAt = in.readString();
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Unlike DbMessage.STATUS, the strings here are lowercase, so toString and getName give "text"
     * while name() gives "TEXT".
     */
    public enum MESSAGE_TYPE {
        TEXT("text"), INFO("info"), MULTIMEDIA("multimedia");

        private String name;

        MESSAGE_TYPE(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
