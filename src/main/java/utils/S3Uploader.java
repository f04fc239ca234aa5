/*
 * Uploads one file by POSTing its raw bytes to the signed url, with the stored access token as a
 * header, and waits for the reply on the calling thread. It then reads the reply's JSON "data"
 * object into an Attachment for the listener. The listener is read only after the reply, so it has
 * to be set before upload() to hear the result. A non-2xx code, a missing body, or a reply without
 * data, public_id or url all end in onUploadFailed.
 */
package utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import api.ApiService;
import co.valmera.app.data.model.notices.history.Attachment;
import listeners.S3UploadListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one file's bytes to the signed upload url that the backend gave for it (key: the name it
 * is kept under), on the calling thread, and tells the listener the stored file (its url) or the
 * failure.
 */
public class S3Uploader {

    private final File file;
    private final String signedUrl;
    private final String key;
    private final String fileType;
    private final ApiService apiService;
    private S3UploadListener listener;

    public S3Uploader(File file, String signedUrl, String key, String fileType, ApiService apiService) {
        this.file = file;
        this.signedUrl = signedUrl;
        this.key = key;
        this.fileType = fileType;
        this.apiService = apiService;
    }

    public void setListener(S3UploadListener listener) {
        this.listener = listener;
    }

    public void upload() {
        Request request = new Request.Builder()
                .url(signedUrl)
                .header("x-access-token", String.valueOf(apiService.getAccessToken()))
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        // try-with-resources closes the response and its body on every path, the failing ones
        // included.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new java.io.IOException("The upload of " + key + " failed: HTTP " + response.code());
            }
            JsonObject data = JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("data");
            Attachment attachment = new Attachment(fileType, data.get("public_id").getAsString(),
                    data.get("url").getAsString(), file.getName());
            if (listener != null) {
                // Progress is reported once, as 100, just before the success; no partial progress
                // is sent.
                listener.onProgress(100L);
                listener.onUploadSuccess(attachment);
            }
        } catch (Exception e) {
            if (listener != null) listener.onUploadFailed(e);
        }
    }
}
