/*
 * Carries one conversation that Gson reads from JSON and that Android components pass around as a
 * Parcelable. Gson fills the fields from the keys in the annotations, including a nested Message
 * and a list of participants. writeToParcel and the Parcel constructor then copy the same seven
 * values in one fixed order, and CREATOR uses that constructor to rebuild the object. A field
 * added to the class must be written and read at the same position in both methods, or every later
 * value is read from the wrong bytes.
 */
package co.valmera.app.data.model.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Conversation implements Parcelable {

    @Expose @SerializedName("_conversationId") private String id;
    @Expose @SerializedName("conversationType") private int type;
    @Expose @SerializedName("conversationName") private String name;
    @Expose @SerializedName("conversationImgUrl") private String imageUrl;
    @Expose @SerializedName("replyStatus") private int replyStatus;
    @Expose @SerializedName("lastMessage") private Message lastMessage;
    @Expose @SerializedName("participants") private ArrayList<DbParticipant> participants;

    public Conversation() {
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public String getName() {
        return name;
    }

    public ArrayList<DbParticipant> getParticipants() {
        return participants;
    }

    public int getReplyStatus() {
        return replyStatus;
    }

    public int getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParticipants(ArrayList<DbParticipant> participants) {
        this.participants = participants;
    }

    public void setReplyStatus(int replyStatus) {
        this.replyStatus = replyStatus;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.imageUrl);
        dest.writeInt(this.replyStatus);
        // writeValue stores the class of the Message before its contents, so a null lastMessage
        // also survives the round trip and is read back as null by readValue.
        dest.writeValue(this.lastMessage);
        // A marker byte tells the reader whether a list follows: 0 means null and 1 means a list.
        // This keeps a null list null instead of turning it into an empty one.
        if (participants == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(participants);
        }
    }

    public Conversation(Parcel in) {
        this.id = in.readString();
        this.type = in.readInt();
        this.name = in.readString();
        this.imageUrl = in.readString();
        this.replyStatus = in.readInt();
        this.lastMessage = (Message) in.readValue(Message.class.getClassLoader());
        // Only the byte 1 means a list follows; any other value leaves participants null, which
        // matches the 0 written for a null list.
        if (in.readByte() == 0x01) {
            participants = new ArrayList<DbParticipant>();
            // DbParticipant must be parcelable for writeList and readList to carry its elements.
            in.readList(participants, DbParticipant.class.getClassLoader());
        } else {
            participants = null;
        }
    }

    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}
