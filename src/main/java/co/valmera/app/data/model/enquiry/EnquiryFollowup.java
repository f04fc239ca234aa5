/*
 * Describes the fixed follow-up kinds an enquiry can have, each pairing a stored value with a
 * localized label and a drawable, so they can be shown in a selectable list and passed between
 * Android components. getEnquiryFollowups builds fresh instances from string resources on every
 * call. Both lookup methods search that list, so they need a Context and return new objects rather
 * than shared ones. The selection flag lives on each instance and travels through the Parcel with
 * the other three fields.
 */
package co.valmera.app.data.model.enquiry;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.R;
import co.valmera.app.ui.base.Selectable;

import java.util.ArrayList;

public class EnquiryFollowup implements Selectable, Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, so the read order there must match
     * writeToParcel.
     */
    public static final Creator<EnquiryFollowup> CREATOR = new Creator<EnquiryFollowup>() {
        @Override
        public EnquiryFollowup createFromParcel(Parcel in) {
            return new EnquiryFollowup(in);
        }

        @Override
        public EnquiryFollowup[] newArray(int size) {
            return new EnquiryFollowup[size];
        }
    };

    /**
     * Wire values that valueOfFollowupValue matches against.
     */
    public final static String CALL = "call";
    public final static String DEMO_CLASS = "demo";
    public final static String COUNSELLING = "counselling";

    private String value;
    private String name;
    private int icon;
    private boolean isSelected;

    public EnquiryFollowup(String value, String name, int icon) {
        this.value = value;
        this.name = name;
        this.icon = icon;
    }

    /**
     * Reads value, name, icon, then the selection byte, mirroring writeToParcel; reordering either
     * side would shift every field.
     */
    public EnquiryFollowup(Parcel in) {
        value = in.readString();
        name = in.readString();
        icon = in.readInt();
        isSelected = in.readByte() != 0;
    }

    /**
     * The list order decides which entry the lookups return first when several match.
     */
    public static ArrayList<EnquiryFollowup> getEnquiryFollowups(Context context) {
        ArrayList<EnquiryFollowup> list = new ArrayList<>();

        list.add(new EnquiryFollowup(CALL, context.getString(R.string.call), R.drawable.ic_call_green));
        list.add(new EnquiryFollowup(DEMO_CLASS, context.getString(R.string.demo_class), R.drawable.ic_demo_class));
        list.add(new EnquiryFollowup(COUNSELLING, context.getString(R.string.counselling), R.drawable.ic_counselling));

        return list;
    }

    /**
     * Matches case-insensitively by substring, so a partial label finds the first entry whose
     * localized name contains it; returns null for null input or when nothing matches.
     */
    public static EnquiryFollowup valueOfFollowupName(String followupName, Context context) {
        if (followupName == null) return null;

        ArrayList<EnquiryFollowup> enquiryFollowups = getEnquiryFollowups(context);
        for (EnquiryFollowup followup : enquiryFollowups) {
            if (followup.getName().toLowerCase().contains(followupName.toLowerCase())) {
                return followup;
            }
        }
        return null;
    }

    /**
     * Substring rule: "DEMO" lowercases to "demo" and matches DEMO_CLASS, while "ll" is found in
     * "call" and returns it before "counselling" is ever checked.
     */
    public static EnquiryFollowup valueOfFollowupValue(String followUpValue, Context context) {
        if (followUpValue == null) return null;

        ArrayList<EnquiryFollowup> enquiryFollowups = getEnquiryFollowups(context);
        for (EnquiryFollowup followup : enquiryFollowups) {
            if (followup.getValue().toLowerCase().contains(followUpValue.toLowerCase())) {
                return followup;
            }
        }
        return null;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * Uses the drawable resource id as text, so two entries sharing an icon would share an id.
     */
    @Override
    public String getItemId() {
        return String.valueOf(getIcon());
    }

    public void setItemId(String itemId) {

    }

    @Override
    public String getItemName() {
        return getName();
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    public String getValue() {
        return value;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    @Override
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(name);
        dest.writeInt(icon);
        // Stored as one byte, 1 or 0, since the read side only compares it with 0.
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }
}
