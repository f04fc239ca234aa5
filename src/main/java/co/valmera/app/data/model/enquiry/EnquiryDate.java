/*
 * Describes the options of an enquiry date choice: a fixed value key such as "last7days", a
 * display name taken from string resources, an icon resource, and a selection flag from the
 * Selectable interface. getEnquiryDates builds the five options in a fixed order. The item id is
 * the icon number as a string, so options that use the same drawable also share an id. In the
 * built list the first two options share one drawable and the last three share another.
 */
package co.valmera.app.data.model.enquiry;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.R;
import co.valmera.app.ui.base.Selectable;

import java.util.ArrayList;

public class EnquiryDate implements Selectable {

    public static final String ALL_DAYS = "alldays";
    public static final String LAST_7_DAYS = "last7days";
    public static final String LAST_14_days = "last14days";
    public static final String LAST_MONTH = "lastmonth";
    public static final String CUSTOM = "custom";

    /**
     * The key that tells options apart, one of the five constants above. The name is only the text
     * shown.
     */
    private String value;
    private String name;
    private int icon;
    /**
     * Starts false for every option from getEnquiryDates. Selectable callers change it through
     * setIsSelected.
     */
    private boolean isSelected;

    public EnquiryDate(String value, String name, int icon) {
        this.value = value;
        this.name = name;
        this.icon = icon;
    }

    public String getValue() {
        return value;
    }

    // The icon resource doubles as the item id.
    @Override
    public String getItemId() {
        return String.valueOf(getIcon());
    }

    @Override
    public String getItemName() {
        return getName();
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // No-op: the item id is derived from the icon.
    public void setItemId(String itemId) {

    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    @Override
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Builds a new list on each call, in the order ALL_DAYS, LAST_7_DAYS, LAST_14_days,
     * LAST_MONTH, CUSTOM, with names resolved from the given Context and no option selected.
     */
    public static ArrayList<EnquiryDate> getEnquiryDates(Context context) {
        ArrayList<EnquiryDate> enquiryDates = new ArrayList<>();
        enquiryDates.add(new EnquiryDate(ALL_DAYS, context.getString(R.string.all), R.drawable.ic_demo_class));
        enquiryDates.add(new EnquiryDate(LAST_7_DAYS, context.getString(R.string.last_7_days), R.drawable.ic_demo_class));
        enquiryDates.add(new EnquiryDate(LAST_14_days, context.getString(R.string.last_14_days), R.drawable.ic_counselling));
        enquiryDates.add(new EnquiryDate(LAST_MONTH, context.getString(R.string.fragment_dashboard_tv_last_month_text), R.drawable.ic_counselling));
        enquiryDates.add(new EnquiryDate(CUSTOM, context.getString(R.string.custom), R.drawable.ic_counselling));
        return enquiryDates;
    }

    /**
     * Reads value, name, icon and the selected byte in the same order that writeToParcel writes
     * them. Any nonzero byte counts as selected.
     */
    public EnquiryDate(Parcel in) {
        value = in.readString();
        name = in.readString();
        icon = in.readInt();
        isSelected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(name);
        dest.writeInt(icon);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EnquiryDate> CREATOR = new Creator<EnquiryDate>() {
        @Override
        public EnquiryDate createFromParcel(Parcel in) {
            return new EnquiryDate(in);
        }

        @Override
        public EnquiryDate[] newArray(int size) {
            return new EnquiryDate[size];
        }
    };
}
