package co.valmera.app.data.model.notices.recipients;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents one selectable batch, with an id, a name and a selection flag. Fields are parcelled
 * in the order id, name, flag, and the Parcel constructor reads them back in the same order.
 * RecipientBatchesModel uses this class as the element type of its batch list.
 */
public class RecipientBatchItem implements Parcelable {
    private String batchId;
    private String batchName;
    /**
     * Starts unselected, both for the no-arg constructor and before the Parcel constructor reads
     * the flag.
     */
    private boolean isSelected = false;

    public RecipientBatchItem() {
    }

    public String getBatchId() {
        return batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.batchId);
        dest.writeString(this.batchName);
        // The boolean is stored as a byte: 1 for true, 0 for false. The reader treats any non-zero
        // byte as true.
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
    }

    public RecipientBatchItem(Parcel in) {
        this.batchId = in.readString();
        this.batchName = in.readString();
        // Must be read third, after the two strings, to match the write order.
        this.isSelected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<RecipientBatchItem> CREATOR = new Parcelable.Creator<RecipientBatchItem>() {
        @Override
        public RecipientBatchItem createFromParcel(Parcel source) {
            return new RecipientBatchItem(source);
        }

        @Override
        public RecipientBatchItem[] newArray(int size) {
            return new RecipientBatchItem[size];
        }
    };
}
