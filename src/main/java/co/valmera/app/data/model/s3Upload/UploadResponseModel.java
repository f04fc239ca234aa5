package co.valmera.app.data.model.s3Upload;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The signed upload urls the backend gives for files to upload, one per file, under "data". */
public class UploadResponseModel {
    @Expose @SerializedName("data") private ArrayList<SignedUrl> data;

    public ArrayList<SignedUrl> getData() {
        return data;
    }

    /** Where one file goes (uploadSignedUrl) and the key it is kept under. */
    public static class SignedUrl {
        @Expose @SerializedName("uploadSignedUrl") private String uploadSignedUrl;
        @Expose @SerializedName("key") private String key;

        public String getUploadSignedUrl() {
            return uploadSignedUrl;
        }

        public String getKey() {
            return key;
        }
    }
}
