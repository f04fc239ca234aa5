/*
 * Defines the six interest and outcome statuses an enquiry can carry, each a stored value, a
 * localized label and a hex color string, so they can be listed, selected and parcelled. The
 * constructor is private, so instances come only from getEnquiryStatuses or from a Parcel. Every
 * lookup rebuilds the list from string resources and scans it in order, returning a fresh
 * instance.
 */
package co.valmera.app.data.model.enquiry;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.R;
import co.valmera.app.ui.base.Selectable;

import java.util.ArrayList;

public class EnquiryStatus implements Selectable, Parcelable {

    /**
     * Delegates to the Parcel constructor, whose read order has to stay in step with
     * writeToParcel.
     */
    public static final Creator<EnquiryStatus> CREATOR = new Creator<EnquiryStatus>() {
        @Override
        public EnquiryStatus createFromParcel(Parcel in) {
            return new EnquiryStatus(in);
        }

        @Override
        public EnquiryStatus[] newArray(int size) {
            return new EnquiryStatus[size];
        }
    };

    /**
     * Lowercase wire value such as "high" or "lost".
     */
    private String value;
    private String name;
    /**
     * Color in #RRGGBB form, also returned as the item id.
     */
    private String colorCode;

    private boolean isSelected;

    /**
     * Private, so callers cannot create statuses outside the fixed set below; isSelected starts
     * false.
     */
    private EnquiryStatus(String value, String name, String colorCode) {
        this.value = value;
        this.name = name;
        this.colorCode = colorCode;
    }

    public EnquiryStatus(Parcel in) {
        value = in.readString();
        name = in.readString();
        colorCode = in.readString();
        isSelected = in.readByte() != 0;
    }

    /**
     * Order matters to the lookups: with substring matching, the first entry that contains the
     * query wins.
     */
    public static ArrayList<EnquiryStatus> getEnquiryStatuses(Context context) {
        ArrayList<EnquiryStatus> list = new ArrayList<>();

        list.add(new EnquiryStatus("high", context.getString(R.string.high_interest), "#b8e986"));
        list.add(new EnquiryStatus("medium", context.getString(R.string.item_enquiry_card_tv_footer_heading_text), "#0084c1"));
        list.add(new EnquiryStatus("low", context.getString(R.string.low_interest), "#9a0909"));
        list.add(new EnquiryStatus("converted", context.getString(R.string.converted), "#259b24"));
        list.add(new EnquiryStatus("lost", context.getString(R.string.lost), "#da2d2d"));
        list.add(new EnquiryStatus("open", context.getString(R.string.open), "#4A4A4A"));

        return list;
    }

    /**
     * Case-insensitive substring match on the localized label; the first label containing
     * statusName is returned, or null when none does.
     */
    public static EnquiryStatus valueOfStatusName(String statusName, Context context) {
        ArrayList<EnquiryStatus> enquiryStatuses = getEnquiryStatuses(context);
        for (EnquiryStatus Status : enquiryStatuses
        ) {
            if (Status.getName().toLowerCase().contains(statusName.toLowerCase())) {
                return Status;
            }
        }
        return null;
    }

    /**
     * Substring match on the value: "O" becomes "o", which "high" and "medium" lack and "low"
     * contains, so low is returned before converted, lost or open are checked. Any exception while
     * testing one entry is printed and the scan moves on to the next.
     */
    public static EnquiryStatus valueOfStatusValue(String statusValue, Context context) {
        ArrayList<EnquiryStatus> enquiryStatuses = getEnquiryStatuses(context);
        for (EnquiryStatus Status : enquiryStatuses
        ) {
            try {
                if (Status.getValue().toLowerCase().contains(statusValue.toLowerCase())) {
                    return Status;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getColorCode() {
        return colorCode;
    }

    /**
     * Uses the color string as the Selectable id, so ids stay distinct only while each status has
     * its own color.
     */
    @Override
    public String getItemId() {
        return getColorCode();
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

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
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
        dest.writeString(colorCode);
        // Written as 1 or 0; the Parcel constructor treats any nonzero byte as selected.
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }
}
