/*
 * Gson fills a chat user from JSON by its @Expose and @SerializedName names. The same object
 * crosses screens as a Parcelable and also implements Serializable. As a Selectable, it lets a
 * shared picker list work with it through a string id, a display name and a selected flag. The
 * selected flag is transient, so neither Gson nor Java serialization keeps it, and writeToParcel
 * leaves it out, so a rebuilt user starts unselected.
 */
package co.valmera.app.data.model.chatV2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user as the chat screens list them: a conversation's participant (with their permissions in
 * it) or a recipient that can be picked (with the conversation they already have with the
 * signed-in user, and whether they are already in the group being edited).
 */
public class ChatUser implements Parcelable, Serializable, co.valmera.app.ui.base.Selectable {
    @Expose @SerializedName("userId") private int userId;
    @Expose @SerializedName("name") private String name;
    @Expose @SerializedName("imageUrl") private String imageUrl;
    /** 1 tutor, 2 student, 3 parent or faculty, as the backend sends it. */
    @Expose @SerializedName("userType") private int userType;
    @Expose @SerializedName("subName") private String subName;
    @Expose @SerializedName("label") private String label;
    @Expose @SerializedName("conversationId") private String conversationId;
    @Expose @SerializedName("isAdded") private boolean isAdded;
    /**
     * Null when the JSON has no permissions object; getPermissions returns it as it is.
     */
    @Expose @SerializedName("permissions") private Permissions permissions;

    /** Picked on a recipients screen; not kept. */
    private transient boolean selected;

    public ChatUser() {
    }

    /**
     * Gives the numeric userId as text; for example, userId 42 gives "42".
     */
    @Override
    public String getItemId() {
        return String.valueOf(userId);
    }

    @Override
    public String getItemName() {
        return name;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setIsSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. isAdded comes back true only for
     * the int 1. permissions is cast from a Java-serialized object, which is why Permissions
     * implements Serializable.
     */
    protected ChatUser(Parcel in) {
        userId = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        userType = in.readInt();
        subName = in.readString();
        label = in.readString();
        conversationId = in.readString();
        isAdded = in.readInt() == 1;
        permissions = (Permissions) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeInt(userType);
        dest.writeString(subName);
        dest.writeString(label);
        dest.writeString(conversationId);
        // The flag goes as 1 for true and 0 for false, and the Parcel constructor turns it back
        // into a boolean.
        dest.writeInt(isAdded ? 1 : 0);
        dest.writeSerializable(permissions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChatUser> CREATOR = new Creator<ChatUser>() {
        @Override
        public ChatUser createFromParcel(Parcel in) {
            return new ChatUser(in);
        }

        @Override
        public ChatUser[] newArray(int size) {
            return new ChatUser[size];
        }
    };

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public int getUserType() { return userType; }
    public String getSubName() { return subName; }
    public String getLabel() { return label; }
    public String getConversationId() { return conversationId; }
    public boolean isAdded() { return isAdded; }
    public Permissions getPermissions() { return permissions; }
    public void setPermissions(Permissions permissions) { this.permissions = permissions; }

    /** A participant's rights in a group: admin, may reply (1 yes, 0 no, -1 not given). */
    public static class Permissions implements Serializable {
        /**
         * The defaults are -1, so rights that Gson builds from JSON without these keys read as not
         * given rather than as no. Gson uses the implicit no-argument constructor, which runs
         * these initializers.
         */
        @Expose @SerializedName("isAdmin") private int isAdmin = -1;
        @Expose @SerializedName("canReply") private int canReply = -1;

        public int isAdmin() { return isAdmin; }
        public void setAdmin(int isAdmin) { this.isAdmin = isAdmin; }
        public int getCanReply() { return canReply; }
        public void setCanReply(int canReply) { this.canReply = canReply; }
    }
}
