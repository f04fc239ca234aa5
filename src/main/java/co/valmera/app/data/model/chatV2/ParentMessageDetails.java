/*
 * Gson fills the three strings of the quoted message that a MessageV2 carries. Parcelable lets it
 * travel inside its parent message's parcel. Its fields are read only through getters, so after
 * creation it changes only through Gson or a parcel.
 */
package co.valmera.app.data.model.chatV2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The message that a reply answers: its id, text and sender. */
public class ParentMessageDetails implements Parcelable {
    @Expose @SerializedName("messageId") private String messageId;
    @Expose @SerializedName("messageText") private String messageText;
    @Expose @SerializedName("userName") private String userName;

    /**
     * Gson can build it through this no-arg constructor. The fields stay null until the JSON fills
     * them.
     */
    public ParentMessageDetails() {
    }

    /**
     * Reads in the same order writeToParcel writes: id, text, then user name.
     */
    protected ParentMessageDetails(Parcel in) {
        messageId = in.readString();
        messageText = in.readString();
        userName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(messageText);
        dest.writeString(userName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParentMessageDetails> CREATOR = new Creator<ParentMessageDetails>() {
        @Override
        public ParentMessageDetails createFromParcel(Parcel in) {
            return new ParentMessageDetails(in);
        }

        @Override
        public ParentMessageDetails[] newArray(int size) {
            return new ParentMessageDetails[size];
        }
    };

    public String getMessageId() {
        return messageId;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getUserName() {
        return userName;
    }
}
