package co.valmera.app.data.model.notices.recipients;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Groups a course name with its list of RecipientBatchItem entries so they can be passed between
 * components. The list goes out through writeList and comes back through readArrayList. Each item
 * is rebuilt by its own CREATOR.
 */
public class RecipientBatchesModel implements Parcelable {
    private String courseName;
    /**
     * Is null until set. writeList(null) writes a length of -1, and readArrayList then returns
     * null, so a null list stays null after a round trip.
     */
    private ArrayList<RecipientBatchItem> batches;

    public RecipientBatchesModel() {
    }

    public ArrayList<RecipientBatchItem> getBatches() {
        return batches;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setBatches(ArrayList<RecipientBatchItem> batches) {
        this.batches = batches;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.courseName);
        dest.writeList(this.batches);
    }

    public RecipientBatchesModel(Parcel in) {
        this.courseName = in.readString();
        // RecipientBatchItem's class loader lets the Parcel resolve that class's CREATOR for each
        // element. The name must be read first, because it was written first.
        this.batches = in.readArrayList(RecipientBatchItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<RecipientBatchesModel> CREATOR = new Parcelable.Creator<RecipientBatchesModel>() {
        @Override
        public RecipientBatchesModel createFromParcel(Parcel source) {
            return new RecipientBatchesModel(source);
        }

        @Override
        public RecipientBatchesModel[] newArray(int size) {
            return new RecipientBatchesModel[size];
        }
    };
}
