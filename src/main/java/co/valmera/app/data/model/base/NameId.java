/*
 * Holds one id and name pair that Gson fills from JSON or code builds, shows it in selection lists
 * through Selectable and in spinners through toString, and passes it between screens as a parcel
 * of id then name.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/** An item picked from a list (a subject, a faculty): its id and name. */
public class NameId implements co.valmera.app.ui.base.Selectable {

    /**
     * -1 marks no id: the no-arg constructor leaves it, and Gson keeps it when the JSON has no id
     * key.
     */
    @SerializedName("id")
    private int id = -1;
    @SerializedName("name")
    private String name;

    private boolean selected;

    public NameId() {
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

    public NameId(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Reads id then name, the order writeToParcel writes; selected is not in the parcel, so an
     * item read back starts unpicked.
     */
    protected NameId(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    /** A spinner shows the name. */
    @Override
    public String toString() {
        // A null name returns null here, unlike getItemName, which gives an empty string.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NameId> CREATOR = new Creator<NameId>() {
        @Override
        public NameId createFromParcel(Parcel in) {
            return new NameId(in);
        }

        @Override
        public NameId[] newArray(int size) {
            return new NameId[size];
        }
    };
}
