/*
 * A message record that adds a row id, an owning conversation id, a send status and a local
 * attachment path to the fields copied from a Message. parseMessages turns a list of Message
 * objects into DbMessage objects that all carry one conversation id. The object can also travel
 * through a Parcel, with writeToParcel and the Parcel constructor keeping the same field order.
 * The status is kept as a string taken from a STATUS name rather than as the enum itself.
 */
package co.valmera.app.data.model.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DbMessage implements Parcelable{

    /**
     * A boxed Long, so it stays null until setId assigns a value; the Parcel code writes a flag
     * byte for the null case.
     */
    private Long id ;
    private String messageId;
    private int senderUserId;
    private String senderName;
    private String messageText;
    private String messageType;
    private String attachmentUrl;
    private String messageCreatedAt;
    private String conversationId;
    /**
     * Every new object starts with "DELIVERED", the name of STATUS.DELIVERED. The Parcel
     * constructor then replaces it with whatever string was written, which may be null.
     */
    private String messageStatus = STATUS.DELIVERED.getName();
    private String localAttachmentUrl;
    /**
     * Copies seven fields from a Message. conversationId, id and localAttachmentUrl stay null and
     * the status stays "DELIVERED", so callers set the conversation id afterwards, as
     * parseMessages does.
     */
    public DbMessage(Message message){
      this.messageId=message.getMessageId();
      this.senderUserId=message.getSenderId();
      this.senderName=message.getSenderName();
      this.messageText= message.getMessage();
      this.messageType=message.getMessageType();
      this.attachmentUrl=message.getAttachmentUrl();
      this.messageCreatedAt=message.getMessageCreatedAt();
    }



    /**
     * Each constant's string equals its Java constant name, so getName, toString and name() all
     * return the same text; for example, SENDING gives "SENDING".
     */
    public enum STATUS {
        SENDING("SENDING"), NOT_DELIVERED("NOT_DELIVERED"), DELIVERED("DELIVERED");

        private String name;

        STATUS(String name) {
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

    /**
     * Builds a new list in the input's order, with one DbMessage per Message, each given the same
     * conversationId. An empty input gives an empty list, and a null input throws
     * NullPointerException when the loop starts.
     */
    public static ArrayList<DbMessage> parseMessages(ArrayList<Message> messages,String conversationId){
        ArrayList<DbMessage> parsedMessages= new ArrayList<>();
       for(Message message: messages){
           DbMessage dbMessage= new DbMessage(message);
           dbMessage.setConversationId(conversationId);
           parsedMessages.add(dbMessage);
       }
       return parsedMessages;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public String getConversationId() {
        return conversationId;
    }

    public Long getId() {
        return id;
    }

    public String getLocalAttachmentUrl() {
        return localAttachmentUrl;
    }

    public String getMessageCreatedAt() {
        return messageCreatedAt;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageStatus() {
        return messageStatus;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getSenderName() {
        return senderName;
    }

    public int getSenderUserId() {
        return senderUserId;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLocalAttachmentUrl(String localAttachmentUrl) {
        this.localAttachmentUrl = localAttachmentUrl;
    }

    public void setMessageCreatedAt(String messageCreatedAt) {
        this.messageCreatedAt = messageCreatedAt;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageStatus(String messageStatus) {
        this.messageStatus = messageStatus;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSenderUserId(int senderUserId) {
        this.senderUserId = senderUserId;
    }


    /**
     * Holds the same three constants and strings as STATUS.
     */
    public enum STATUSV2 {
        SENDING("SENDING"), NOT_DELIVERED("NOT_DELIVERED"), DELIVERED("DELIVERED");

        private String name;

        STATUSV2(String name) {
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag byte comes first so the reader knows whether a long follows. A 0 means id is
        // null and nothing more is written for it; a 1 means the long value of id follows.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(this.messageId);
        dest.writeInt(this.senderUserId);
        dest.writeString(this.senderName);
        dest.writeString(this.messageText);
        dest.writeString(this.messageType);
        dest.writeString(this.attachmentUrl);
        dest.writeString(this.messageCreatedAt);
        dest.writeString(this.conversationId);
        dest.writeString(this.messageStatus);
        dest.writeString(this.localAttachmentUrl);
    }

    /**
     * Reads in the exact order that writeToParcel writes: first the id flag and the optional long,
     * then the ten values from messageId to localAttachmentUrl.
     */
    public DbMessage(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        this.messageId = in.readString();
        this.senderUserId = in.readInt();
        this.senderName = in.readString();
        this.messageText = in.readString();
        this.messageType = in.readString();
        this.attachmentUrl = in.readString();
        this.messageCreatedAt = in.readString();
        this.conversationId = in.readString();
        this.messageStatus = in.readString();
        this.localAttachmentUrl = in.readString();
    }

    public static final Parcelable.Creator<DbMessage> CREATOR = new Parcelable.Creator<DbMessage>() {
        @Override
        public DbMessage createFromParcel(Parcel source) {
            return new DbMessage(source);
        }

        @Override
        public DbMessage[] newArray(int size) {
            return new DbMessage[size];
        }
    };
}
