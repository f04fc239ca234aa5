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
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getItemId() {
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
        dest.writeInt(id);
        dest.writeString(batchCode);
        dest.writeString(name);
        dest.writeByte((byte) (selected ? 1 : 0));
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
