/*
 * Holds a paragraph's id and description, which Gson fills from the "_id" and "description" JSON
 * keys, and carries them between Android components as a Parcel. The Parcel constructor reads the
 * two strings in the same order that writeToParcel writes them, so CREATOR rebuilds an equal
 * object.
 */
package co.valmera.app.data.model.cms.test;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ParagraphModel implements Parcelable {

    @Expose
    @SerializedName("_id")
    private String _id;

    @Expose
    @SerializedName("description")
    private String description;

    public static final Creator<ParagraphModel> CREATOR = new Creator<ParagraphModel>() {
        @Override
        public ParagraphModel createFromParcel(Parcel in) {
            return new ParagraphModel(in);
        }

        @Override
        public ParagraphModel[] newArray(int size) {
            return new ParagraphModel[size];
        }
    };

    public String getDescription() {
        return description;
    }

    public String get_id() {
        return _id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    /**
     * Reads _id and then description. A new field must go at the same position here and in
     * writeToParcel, or the values shift into the wrong fields.
     */
    public ParagraphModel(Parcel in) {
        _id = in.readString();
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
