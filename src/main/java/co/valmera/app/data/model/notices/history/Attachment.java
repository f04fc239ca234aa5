/*
 * Describes one attachment of a notice history entry. Gson fills it from JSON, and it is also
 * carried in Android Parcels. Most server fields are marked with Expose and SerializedName.
 * fileName and isNative have only a name, and localPath, isUploaded, modifiedFileName, pathUri and
 * failureReason have no Gson annotation. A Parcel carries only eight fields: id, format, _id,
 * public_id, url, fileName, localPath and isUploaded. An unparcelled copy therefore has the
 * remaining fields at their declared defaults.
 */
package co.valmera.app.data.model.notices.history;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Attachment implements Parcelable {
    @Expose
    @SerializedName("id")
    public int id = -1;

    @Expose
    @SerializedName("format")
    private String format = "";

    @Expose
    @SerializedName("_id")
    private String _id = "";

    @Expose
    @SerializedName(value = "public_id", alternate = "publicId")
    private String public_id = "";

    /**
     * Unlike most fields here, fileName and isNative carry only the name annotation, not the Expose
     * one.
     */
    @SerializedName("fileName")
    private String fileName;

    @Expose
    @SerializedName("folderId")
    public int folderId;

    @Expose
    @SerializedName("isActive")
    public int isActive;

    @Expose
    @SerializedName("createdByName")
    private String createdByName;

    @SerializedName("isNative")
    private int isNative = -1;

    @Expose
    @SerializedName("url")
    private String url = "";

    /**
     * This field is parcelled, so it survives being passed between components. modifiedFileName,
     * pathUri and failureReason are not parcelled.
     */
    private String localPath = "";

    private int isUploaded = 0;

    private String modifiedFileName;

    private Uri pathUri;

    private String failureReason = "";

    public Attachment(){}

    /**
     * Sets only these four fields. id stays -1, _id stays "", and folderId and isActive stay 0.
     */
    public Attachment(String format, String publicId, String url, String fileName) {
        this.format = format;
        this.public_id = publicId;
        this.url = url;
        this.fileName = fileName;
    }

    public Attachment(String format, String publicId, String url, String fileName, int folderId, int isActive) {
        this.format = format;
        this.public_id = publicId;
        this.url = url;
        this.fileName = fileName;
        this.folderId = folderId;
        this.isActive = isActive;
    }

    /**
     * Reads in the same order that writeToParcel writes. Field initializers run first, so the
     * fields that are not read keep their defaults: isNative -1, failureReason "", folderId and
     * isActive 0, and createdByName, modifiedFileName and pathUri null.
     */
    public Attachment(Parcel in) {
        id = in.readInt();
        format = in.readString();
        _id = in.readString();
        public_id = in.readString();
        url = in.readString();
        fileName = in.readString();
        localPath = in.readString();
        isUploaded = in.readInt();
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFolderId() {
        return folderId;
    }

    public String getFormat() {
        return format;
    }

    public int getId() {
        return id;
    }

    public int getIsActive() {
        return isActive;
    }

    public int getIsNative() {
        return isNative;
    }

    public int getIsUploaded() {return isUploaded;}

    public String getLocalPath() {return localPath;}

    public String getModifiedFileName() {
        return modifiedFileName;
    }

    public Uri getPathUri() {
        return pathUri;
    }

    public String getPublic_id() {
        return public_id;
    }

    public String getUrl() {
        return url;
    }

    public String get_id() {
        return _id;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public void setIsNative(int isNative) {
        this.isNative = isNative;
    }

    public void setIsUploaded(int isUploaded) {this.isUploaded = isUploaded;}

    public void setLocalPath(String localPath) {this.localPath = localPath;}

    public void setModifiedFileName(String modifiedFileName) {
        this.modifiedFileName = modifiedFileName;
    }

    public void setPathUri(Uri pathUri) {
        this.pathUri = pathUri;
    }

    public void setPublic_id(String public_id) {
        this.public_id = public_id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly. Any field added here must be read
        // back at the same position.
        dest.writeInt(id);
        dest.writeString(format);
        dest.writeString(_id);
        dest.writeString(public_id);
        dest.writeString(url);
        dest.writeString(fileName);
        dest.writeString(localPath);
        dest.writeInt(isUploaded);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
