/*
 * Holds a batch in a form that selection lists and parcels can carry: Gson fills it from JSON,
 * of() copies a batch from the batch screens, and the Selectable methods expose id, name and a
 * picked flag. The Parcel constructor and writeToParcel move all ten fields in one fixed order, so
 * a batch keeps its picked state when it is handed between screens.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import co.valmera.app.ui.base.Selectable;

/** A batch as a list item that can be picked: its id, code and name, and whether it is picked. */
public class BatchBaseModel implements Selectable {

    @SerializedName("id")
    private int id;

    @SerializedName("batchCode")
    private String batchCode;

    @SerializedName("name")
    private String name;

    private boolean selected;

    @SerializedName("batchId")
    private int batchId;

    @SerializedName("ownerId")
    private int ownerId;

    @SerializedName("ownerPremiumStatus")
    private int ownerPremiumStatus;

    @SerializedName("subjectId")
    private int subjectId;

    @SerializedName("subjectName")
    private String subjectName;

    @SerializedName("courseId")
    private int courseId;

    /**
     * Sets only id, code and name; the other ints stay 0 and subjectName stays null until of() or
     * Gson fills them.
     */
    public BatchBaseModel(int id, String batchCode, String name) {
        this.id = id;
        this.batchCode = batchCode;
        this.name = name;
    }

    protected BatchBaseModel(Parcel in) {
        id = in.readInt();
        batchCode = in.readString();
        name = in.readString();
        selected = in.readByte() != 0;
        batchId = in.readInt();
        ownerId = in.readInt();
        ownerPremiumStatus = in.readInt();
        subjectId = in.readInt();
        subjectName = in.readString();
        courseId = in.readInt();
    }

    /** A batch of the batch screens as the test screens take it. */
    public static BatchBaseModel of(co.valmera.app.data.model.batch.list.BatchList batch) {
        // Both id and batchId take the source's batch id, so getItemId and getBatchId agree for a
        // batch made here.
        BatchBaseModel model = new BatchBaseModel(batch.getBatchId(), batch.getBatchCode(), batch.getName());
        model.batchId = batch.getBatchId();
        model.ownerId = batch.getOwnerId();
        // A null premium status becomes 0, since the int field can't hold null and unboxing null
        // would throw.
        model.ownerPremiumStatus = batch.getOwnerPremiumStatus() == null ? 0 : batch.getOwnerPremiumStatus();
        model.subjectName = batch.getSubjectName();
        model.courseId = batch.getCourseId();
        return model;
    }

    public int getBatchId() {
        return batchId;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getOwnerPremiumStatus() {
        return ownerPremiumStatus;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public int getCourseId() {
        return courseId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getItemId() {
        // Gives the id as text, e.g. 42 becomes "42".
        return String.valueOf(id);
    }

    @Override
    public String getItemName() {
        return name == null ? "" : name;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setIsSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor field for field: id, code, name, selected byte,
        // batchId, ownerId, premium status, subjectId, subjectName, courseId.
        dest.writeInt(id);
        dest.writeString(batchCode);
        dest.writeString(name);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(batchId);
        dest.writeInt(ownerId);
        dest.writeInt(ownerPremiumStatus);
        dest.writeInt(subjectId);
        dest.writeString(subjectName);
        dest.writeInt(courseId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatchBaseModel> CREATOR = new Creator<BatchBaseModel>() {
        @Override
        public BatchBaseModel createFromParcel(Parcel in) {
            return new BatchBaseModel(in);
        }

        @Override
        public BatchBaseModel[] newArray(int size) {
            return new BatchBaseModel[size];
        }
    };
}
