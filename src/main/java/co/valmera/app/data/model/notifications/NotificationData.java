/*
 * Carries one notification from the JSON answer to the screens. Gson fills the fields by their
 * keys, and the Parcelable methods copy the same sixteen fields, so the object can travel inside a
 * Parcel. Reading from a Parcel must follow the exact order of writeToParcel, field by field.
 */
package co.valmera.app.data.model.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import com.google.gson.annotations.SerializedName;

/** One notification of the panel: received by the user, or sent/scheduled by a tutor. */
public class NotificationData implements Parcelable {
    @SerializedName("_id") public String _id;
    @SerializedName("type") public String type;
    @SerializedName("message") public String message;
    @SerializedName("notificationDate") public String notificationDate;
    @SerializedName("imageUrl") public String imageUrl;
    @SerializedName("iconUrl") public String iconUrl;
    @SerializedName("ctaText") public String ctaText;
    @SerializedName("tutorName") public String tutorName;
    @SerializedName("createdAt") public String createdAt;
    @SerializedName("recipients") public String recipients;
    /**
     * The only private field, read through isRead(), which returns the int as stored rather than a
     * boolean; a missing key leaves 0.
     */
    @SerializedName("isRead") private int isRead;
    /** Where a received notification takes the user when opened. */
    @SerializedName("deeplink") public DeeplinkModel deeplink;
    /** A sent or scheduled one: whether it also went as SMS (1), its landing screen (a LandingModel's JSON), its time and image name. */
    @SerializedName("sendSMS") public Integer sendSMS;
    @SerializedName("deeplinkForEdit") public String deeplinkForEdit;
    @SerializedName("scheduledAt") public String scheduledAt;
    @SerializedName("imageName") public String imageName;

    /**
     * A no-arg constructor, which Gson uses to create the object before it fills the fields.
     */
    public NotificationData() {}

    public int isRead() { return isRead; }

    /**
     * Reads the fields back in the exact order writeToParcel wrote them. Adding, removing or
     * reordering a field on one side alone shifts every later read onto the wrong data.
     */
    protected NotificationData(Parcel in) {
        _id = in.readString();
        type = in.readString();
        message = in.readString();
        notificationDate = in.readString();
        imageUrl = in.readString();
        iconUrl = in.readString();
        ctaText = in.readString();
        tutorName = in.readString();
        createdAt = in.readString();
        recipients = in.readString();
        isRead = in.readInt();
        // Passes DeeplinkModel's class loader so the nested Parcelable can be found and rebuilt; a
        // null written by writeParcelable reads back as null.
        deeplink = in.readParcelable(DeeplinkModel.class.getClassLoader());
        // readValue pairs with writeValue, which writes a type tag before the value, so a null
        // sendSMS survives the round trip; readInt could not carry that null.
        sendSMS = (Integer) in.readValue(Integer.class.getClassLoader());
        deeplinkForEdit = in.readString();
        scheduledAt = in.readString();
        imageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(type);
        dest.writeString(message);
        dest.writeString(notificationDate);
        dest.writeString(imageUrl);
        dest.writeString(iconUrl);
        dest.writeString(ctaText);
        dest.writeString(tutorName);
        dest.writeString(createdAt);
        dest.writeString(recipients);
        dest.writeInt(isRead);
        dest.writeParcelable(deeplink, flags);
        // writeValue is used for the nullable Integer; writeInt would throw on a null sendSMS when
        // it unboxed.
        dest.writeValue(sendSMS);
        dest.writeString(deeplinkForEdit);
        dest.writeString(scheduledAt);
        dest.writeString(imageName);
    }

    @Override
    public int describeContents() { return 0; }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override public NotificationData createFromParcel(Parcel in) { return new NotificationData(in); }
        @Override public NotificationData[] newArray(int size) { return new NotificationData[size]; }
    };
}
