/*
 * Holds a reference to a local file: its full path, file name, extension and a type tag supplied
 * by the caller. It can be passed between Android components as a Parcelable. The static factory
 * works out the name and extension from each path string. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package co.valmera.app.data.model.notices.attachment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AttachmentItem implements Parcelable {
    private String fileName;
    private String path;
    private String extension;
    private String type;

    public AttachmentItem() {
    }

    /**
     * Builds one item per path, in input order, and gives every item the same type. A null list
     * throws NullPointerException, and an empty list returns an empty list.
     */
    public static ArrayList<AttachmentItem> getAttachmentsFromPaths(ArrayList<String> paths, String type) {
        ArrayList<AttachmentItem> attachmentItemList = new ArrayList<>();
        for(String path: paths) {
            AttachmentItem item = new AttachmentItem();

            // When there is no slash, lastIndexOf returns -1, so adding 1 gives 0 and the whole
            // string becomes the name. For example, "/sdcard/docs/report.pdf" gives "report.pdf".
            String fileName = path.substring(path.lastIndexOf("/") + 1);
            // The same index step finds the extension after the last dot, so "report.pdf" gives
            // "pdf" and "archive.tar.gz" gives "gz". A name with no dot, such as "README", returns
            // the whole name as its extension.
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

            item.setPath(path);
            item.setFileName(fileName);
            item.setExtension(extension);
            item.setType(type);

            attachmentItemList.add(item);
        }

        return attachmentItemList;
    }

    public String getExtension() {
        return extension;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order fileName, path, type, extension. The Parcel constructor
        // reads them in exactly this order, so reordering either side mixes up the fields.
        dest.writeString(this.fileName);
        dest.writeString(this.path);
        dest.writeString(this.type);
        dest.writeString(this.extension);
    }

    public AttachmentItem(Parcel in) {
        this.fileName = in.readString();
        this.path = in.readString();
        this.type = in.readString();
        this.extension = in.readString();
    }

    public static final Parcelable.Creator<AttachmentItem> CREATOR = new Parcelable.Creator<AttachmentItem>() {
        @Override
        public AttachmentItem createFromParcel(Parcel source) {
            return new AttachmentItem(source);
        }

        @Override
        public AttachmentItem[] newArray(int size) {
            return new AttachmentItem[size];
        }
    };
}
