/*
 * Pairs a permission type name with its int value and carries the pair across screens as a
 * Parcelable. writeToParcel puts the string and then the int, and the Parcel constructor, reached
 * through CREATOR, reads them back in that order.
 */
package co.valmera.app.data.model.batch.list;

import android.os.Parcel;
import android.os.Parcelable;

/** One co-owner permission as the batch settings screen returns it: its kind (TEST, STUDENT, ...) and value. */
public class BatchCoownerSettingsModel implements Parcelable {

    private String type;
    private int value;

    /**
     * The pair is set only here or from a Parcel, and there are no setters, so an instance does
     * not change after it is built.
     */
    public BatchCoownerSettingsModel(String type, int value) {
        this.type = type;
        this.value = value;
    }

    protected BatchCoownerSettingsModel(Parcel in) {
        type = in.readString();
        value = in.readInt();
    }

    public String getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeInt(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatchCoownerSettingsModel> CREATOR = new Creator<BatchCoownerSettingsModel>() {
        @Override
        public BatchCoownerSettingsModel createFromParcel(Parcel in) {
            return new BatchCoownerSettingsModel(in);
        }

        @Override
        public BatchCoownerSettingsModel[] newArray(int size) {
            return new BatchCoownerSettingsModel[size];
        }
    };
}
