/*
 * Gson fills a conversation from the conversations endpoint by its @SerializedName names,
 * including the nested last-message, pinned-message and permission objects. The chat list can
 * update an item in place through the setters for online state, unread count and last message. To
 * cross screens, writeToParcel and the Parcel constructor move the fields in one fixed order. The
 * last message goes as a nested Parcelable, while permissions and the pinned message go as
 * Java-serialized objects.
 */
package co.valmera.app.data.model.chatV2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A conversation of the chat list (one-to-one chat or group), as the conversations endpoint sends
 * it; Parcelable so the chat window gets it in its intent.
 */
public class Conversation implements Parcelable {

    @Expose @SerializedName("conversationId") private String conversationId;
    @Expose @SerializedName("conversationName") private String conversationName;
    @Expose @SerializedName("conversationImage") private String conversationImage;
    @Expose @SerializedName("conversationType") private int conversationType;
    @Expose @SerializedName("isOnline") private int isOnline;
    @Expose @SerializedName("unreadMessageCount") private int unreadMessageCount;
    @Expose @SerializedName("lastMessageDetails") private LastMessageDetails lastMessageDetails;
    /** 1 when the signed-in user muted the conversation. */
    @Expose @SerializedName("isMute") private int isMute;
    /** 1 when the signed-in user has left the group. */
    @Expose @SerializedName("hasLeft") private int hasLeft;
    @Expose @SerializedName("pinnedMessageDetails") private PinnedMessageDetails pinnedMessageDetails;
    /** What the signed-in user may do in the group. */
    @Expose @SerializedName("permissions") private Permissions permissions;

    public Conversation() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. permissions comes back before
     * pinnedMessageDetails, the reverse of their declaration order, so both methods must share the
     * parcel order, not the field list.
     */
    protected Conversation(Parcel in) {
        conversationId = in.readString();
        conversationName = in.readString();
        conversationImage = in.readString();
        conversationType = in.readInt();
        isOnline = in.readInt();
        unreadMessageCount = in.readInt();
        // The class loader of LastMessageDetails is passed so Android can find its CREATOR while
        // unparcelling; a null written on the other side reads back as null.
        lastMessageDetails = in.readParcelable(LastMessageDetails.class.getClassLoader());
        isMute = in.readInt();
        hasLeft = in.readInt();
        permissions = (Permissions) in.readSerializable();
        // The cast needs the stored object to be a PinnedMessageDetails. writeSerializable accepts
        // only Serializable values, so that class must stay Serializable for writeToParcel to
        // compile.
        pinnedMessageDetails = (PinnedMessageDetails) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(conversationId);
        dest.writeString(conversationName);
        dest.writeString(conversationImage);
        dest.writeInt(conversationType);
        dest.writeInt(isOnline);
        dest.writeInt(unreadMessageCount);
        // flags is passed on so the nested message is written with the same flags as the
        // conversation.
        dest.writeParcelable(lastMessageDetails, flags);
        dest.writeInt(isMute);
        dest.writeInt(hasLeft);
        dest.writeSerializable(permissions);
        dest.writeSerializable(pinnedMessageDetails);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    public String getConversationId() {
        return conversationId;
    }

    public String getConversationName() {
        return conversationName;
    }

    public String getConversationImage() {
        return conversationImage;
    }

    public int getConversationType() {
        return conversationType;
    }

    /** 1 when the other participant is online. */
    public int isOnline() {
        return isOnline;
    }

    /**
     * Changes the online state of this instance in place, so callers holding the same object see
     * the new value.
     */
    public void setOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /**
     * Overwrites the count rather than adding to it; for example, passing 3 makes the count 3
     * whatever it was before.
     */
    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public LastMessageDetails getLastMessageDetails() {
        return lastMessageDetails;
    }

    /**
     * Replaces the whole last-message object; the four-argument LastMessageDetails constructor can
     * build one here without JSON.
     */
    public void setLastMessageDetails(LastMessageDetails lastMessageDetails) {
        this.lastMessageDetails = lastMessageDetails;
    }

    public int getIsMute() {
        return isMute;
    }

    public int getHasLeft() {
        return hasLeft;
    }

    public PinnedMessageDetails getPinnedMessageDetails() {
        return pinnedMessageDetails;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    /** The signed-in user's rights in a group: 1 yes, 0 no. */
    public static class Permissions implements java.io.Serializable {
        /**
         * Plain ints with no initializer, so a key missing from the JSON reads as 0, meaning no,
         * because Gson builds Permissions through its implicit no-argument constructor.
         */
        @Expose @SerializedName("isAdmin") private int isAdmin;
        @Expose @SerializedName("canTurnOffReply") private int canTurnOffReply;
        @Expose @SerializedName("canDeleteMembers") private int canDeleteMembers;
        @Expose @SerializedName("canAddMembers") private int canAddMembers;

        public int getIsAdmin() {
            return isAdmin;
        }

        public int getCanTurnOffReply() {
            return canTurnOffReply;
        }

        public int getCanDeleteMembers() {
            return canDeleteMembers;
        }

        public int getCanAddMembers() {
            return canAddMembers;
        }
    }

    /** The conversation's last message: its id, text, sender's user id and time (epoch ms). */
    public static class LastMessageDetails implements Parcelable {

        @Expose @SerializedName("lastMessageId") private String lastMessageId;
        @Expose @SerializedName("lastMessage") private String lastMessage;
        @Expose @SerializedName("lastMessageCreatedBy") private int lastMessageCreatedBy;
        /**
         * A long because epoch milliseconds overflow an int: a value like 1,700,000,000,000 is far
         * above 2,147,483,647.
         */
        @Expose @SerializedName("lastMessageCreatedAt") private long lastMessageCreatedAt;

        public LastMessageDetails() {
        }

        /**
         * Builds a last message from values already at hand rather than from JSON; all four are
         * stored as given.
         */
        public LastMessageDetails(String lastMessageId, String lastMessage, int lastMessageCreatedBy,
                                  long lastMessageCreatedAt) {
            this.lastMessageId = lastMessageId;
            this.lastMessage = lastMessage;
            this.lastMessageCreatedBy = lastMessageCreatedBy;
            this.lastMessageCreatedAt = lastMessageCreatedAt;
        }

        /**
         * Reads the two strings, the int and the long in the order writeToParcel writes them. The
         * time must be read with readLong, because reading it as an int would leave its other half
         * to shift every later value in the enclosing parcel.
         */
        protected LastMessageDetails(Parcel in) {
            lastMessageId = in.readString();
            lastMessage = in.readString();
            lastMessageCreatedBy = in.readInt();
            lastMessageCreatedAt = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(lastMessageId);
            dest.writeString(lastMessage);
            dest.writeInt(lastMessageCreatedBy);
            dest.writeLong(lastMessageCreatedAt);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The outer Parcel constructor reaches it through readParcelable, which finds it by the
         * class loader passed there.
         */
        public static final Creator<LastMessageDetails> CREATOR = new Creator<LastMessageDetails>() {
            @Override
            public LastMessageDetails createFromParcel(Parcel in) {
                return new LastMessageDetails(in);
            }

            @Override
            public LastMessageDetails[] newArray(int size) {
                return new LastMessageDetails[size];
            }
        };

        public String getLastMessageId() {
            return lastMessageId;
        }

        public String getLastMessage() {
            return lastMessage;
        }

        public int getLastMessageCreatedBy() {
            return lastMessageCreatedBy;
        }

        public long getLastMessageCreatedAt() {
            return lastMessageCreatedAt;
        }
    }
}
