package co.valmera.app.data.model.batch.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** What a batch's co-owners may do; passed to the batch screens as a Parcelable. */
public class BatchCoownerSettings implements Parcelable {

    @SerializedName("studentManagementPermission")
    @Expose
    private int studentManagementPermission;

    public BatchCoownerSettings() {
    }

    protected BatchCoownerSettings(Parcel in) {
        studentManagementPermission = in.readInt();
    }

    public int getStudentManagementPermission() {
        return studentManagementPermission;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(studentManagementPermission);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatchCoownerSettings> CREATOR = new Creator<BatchCoownerSettings>() {
        @Override
        public BatchCoownerSettings createFromParcel(Parcel in) {
            return new BatchCoownerSettings(in);
        }

        @Override
        public BatchCoownerSettings[] newArray(int size) {
            return new BatchCoownerSettings[size];
        }
    };
}
