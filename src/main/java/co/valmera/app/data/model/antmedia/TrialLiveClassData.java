/*
 * Carries a trial live class's batch code and id between Android components as a Parcelable: the
 * constructor fills both final fields, writeToParcel writes them, and CREATOR rebuilds the object
 * through the Parcel constructor.
 */
package co.valmera.app.data.model.antmedia;

import android.os.Parcel;
import android.os.Parcelable;

/** A trial live class that a link asks to open: the batch it belongs to and the live class's id. */
public class TrialLiveClassData implements Parcelable {

    private final String batchCode;
    private final String liveClassId;

    public TrialLiveClassData(String batchCode, String liveClassId) {
        this.batchCode = batchCode;
        this.liveClassId = liveClassId;
    }

    /**
     * Reads in the order writeToParcel writes, batchCode then liveClassId; changing one order
     * without the other swaps the two strings.
     */
    protected TrialLiveClassData(Parcel in) {
        batchCode = in.readString();
        liveClassId = in.readString();
    }

    public static final Creator<TrialLiveClassData> CREATOR = new Creator<TrialLiveClassData>() {
        @Override
        public TrialLiveClassData createFromParcel(Parcel in) {
            return new TrialLiveClassData(in);
        }

        @Override
        public TrialLiveClassData[] newArray(int size) {
            return new TrialLiveClassData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(batchCode);
        dest.writeString(liveClassId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are in the parcel, so the content flags are 0.
        return 0;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public String getLiveClassId() {
        return liveClassId;
    }
}
