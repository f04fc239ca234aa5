package co.valmera.app.data.model.payments.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tutor's (or the org's) fee settings: the tax on fees, the EMI offer (orgEMIAllowed, and
 * ezEMIAvailable: -1 not set up, 0 off, 1 on) and the fee reminders sent 1, 3 and 7 days before a
 * due date. Parcelled as its JSON.
 */
public class FeeSettings implements Parcelable {

    @SerializedName("id") @Expose private int id;
    @SerializedName("tax") @Expose private float tax;
    @SerializedName("orgEMIAllowed") @Expose private int orgEMIAllowed;
    @SerializedName("ezEMIAvailable") @Expose private int ezEMIAvailable = -1;
    @SerializedName("ezEMIMsg") @Expose private String ezEMIMsg;
    @SerializedName("notifications") @Expose private Notifications notifications = new Notifications();

    public int getId() { return id; }
    public float getTax() { return tax; }
    public void setTax(float tax) { this.tax = tax; }
    public int getOrgEMIAllowed() { return orgEMIAllowed; }
    public int getEzEMIAvailable() { return ezEMIAvailable; }
    public String getEzEMIMsg() { return ezEMIMsg; }
    public Notifications getNotifications() { return notifications; }

    /** The reminders: 1 (YES) or 0 (NO) for each number of days before the due date. */
    public static class Notifications {
        @SerializedName("1") @Expose private int one;
        @SerializedName("3") @Expose private int three;
        @SerializedName("7") @Expose private int seven;

        public int get1() { return one; }
        public void set1(int value) { one = value; }
        public int get3() { return three; }
        public void set3(int value) { three = value; }
        public int get7() { return seven; }
        public void set7(int value) { seven = value; }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FeeSettings> CREATOR = new Creator<FeeSettings>() {
        @Override
        public FeeSettings createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), FeeSettings.class);
        }

        @Override
        public FeeSettings[] newArray(int size) {
            return new FeeSettings[size];
        }
    };
}
