/*
 * Performs one upload in the background. doInBackground unpacks the bundle, and processUploads
 * sends each usable file by first requesting a signed URL from the API and then handing the file
 * to S3Uploader; the resulting URLs are written into the request JSON. That JSON then goes back
 * through UploadCallback for the API call. A failure notification follows if a step failed, and
 * onUploadFinished runs last. The uploadFailed flag is shared by every file of the task, so one
 * failure marks the whole upload.
 */
package co.valmera.app.ui.common.attachment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import api.ApiService;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.notices.history.Attachment;
import co.valmera.app.data.model.s3Upload.UploadResponseModel;
import co.valmera.app.data.network.retrofit.RetrofitException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import listeners.S3UploadListener;

import retrofit2.Call;
import retrofit2.Response;

import helpers.DateFormatter;
import utils.FileUtils2;
import utils.S3Uploader;

public class AttachmentUploadTask extends AsyncTask<Message, Void, Void> {

    /**
     * Must be set before execute, because the title fallback and the final dispatch call it
     * without a null check.
     */
    public UploadCallback listener;
    public ApiService apiService;
    /**
     * Set by a network error in sendUploadRequest or by an S3 failure callback, and never cleared,
     * so one task instance serves one upload.
     */
    private boolean uploadFailed;

    public AttachmentUploadTask(ApiService apiService) {
        this.apiService = apiService;
    }

    @Override
    public Void doInBackground(Message... messages) {

        Message message = messages[0];
        int uploadId = message.arg1;
        Gson gson = new Gson();

        Bundle bundleUploadData = message.getData();
        if (bundleUploadData != null) {

            // A missing title falls back to the app name, read through the listener's context.
            String notifTitle = "";
            if (bundleUploadData.getString("PARAM_NOTIF_TITLE") != null)
                notifTitle = bundleUploadData.getString("PARAM_NOTIF_TITLE");
            else
                notifTitle = listener.getContext().getString(R.string.app_name);


            // Absent lists become empty, so a bundle with only PARAM_DOCS uploads only documents.
            ArrayList<String> photos =
                    bundleUploadData.getStringArrayList("PARAM_PHOTOS") != null ?
                            bundleUploadData.getStringArrayList("PARAM_PHOTOS") :
                            new ArrayList<>();

            ArrayList<String> docs =
                    bundleUploadData.getStringArrayList("PARAM_DOCS") != null ?
                            bundleUploadData.getStringArrayList("PARAM_DOCS") :
                            new ArrayList<>();

            ArrayList<String> audios =
                    bundleUploadData.getStringArrayList("PARAM_AUDIOS") != null ?
                            bundleUploadData.getStringArrayList("PARAM_AUDIOS") :
                            new ArrayList<>();

            // Missing JSON becomes an empty object, and the upload results are written into it.
            JsonObject jsonObject = bundleUploadData.getString("PARAM_JSON_OBJECT") != null ?
                    gson.fromJson(bundleUploadData.getString("PARAM_JSON_OBJECT"), JsonObject.class) :
                    new JsonObject();

            processUploads(uploadId, photos, docs, audios, notifTitle, jsonObject,
                    bundleUploadData.getString("PARAM_ID", ""), bundleUploadData.getString("PARAM_API_TAG"));
        }

        if (listener != null)
            listener.onUploadFinished(message.arg1);

        return null;
    }

    public UploadResponseModel sendUploadRequest(JsonObject jsonObject) {

        Call<UploadResponseModel> call = apiService.getSignedUploadUrls(apiService.getAccessToken(), jsonObject);

        try {
            Response<UploadResponseModel> response = call.execute();
            if (response.code() == 200) {
                return response.body();
            } else if (response.code() == 401) {
                RetrofitException.httpError(response.raw().request().url().toString(), response, null).handleUnauthorized();
            }
        } catch (IOException e) {
            uploadFailed = true;
            e.printStackTrace();
        }

        return null;
    }

    public void setListener(UploadCallback listener) {
        this.listener = listener;
    }

    public final void processUploads(int uploadId, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios,
                                String title, JsonObject jsonObject, String id, String apiTag) {

        // Notification tags upload photos only and store the result as imageUrl. Other tags upload
        // photos, then documents, then audio, and append each result to the JSON's attachments
        // array in that order.
        switch (apiTag) {
            case "API_CREATE_EDIT_NEW_NOTIFICATION":
            case "API_CREATE_NEW_NOTIFICATION":
                if (photos.size() > 0)
                    uploadImagesForNotification(uploadId, photos, title, jsonObject);
                break;

            default:
                // The array is taken from jsonObject itself, so appending to it changes the JSON
                // that is dispatched below.
                JsonArray attachments = (JsonArray) jsonObject.get("attachments");
                if (photos.size() > 0)
                    uploadPhotos(uploadId, photos, docs, audios, title, attachments);
                if (docs.size() > 0)
                    uploadDocs(uploadId, photos, docs, audios, title, attachments);
                if (audios.size() > 0)
                    uploadAudios(uploadId, photos, docs, audios, title, attachments);
                break;

        }

        // Called after every upload attempt, whether the files succeeded or not, so the request
        // may go out with fewer attachments than were picked; a failed file is then reported.
        listener.dispatchApiRequest(uploadId, jsonObject, apiTag, title, id);
        if (uploadFailed)
            listener.showUploadNotification(3, uploadId, title, listener.getContext().getString(R.string.failed_to_upload));

    }

    public final void uploadAudios(int uploadId, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String> audios,
                              String title, JsonArray attachments) {
        // Files that are missing or fail FileUtils2's size limit are skipped silently. Audio and
        // documents skip processFile, unlike photos.
        for (int i = 0; i < audios.size(); i++) {
            File file = new File(audios.get(i));
            if (file.exists() && FileUtils2.isWithinSizeLimit(file)) {
                uploadAttachment(file, uploadId, photos, docs, audios, title, attachments);
            }
        }
    }

    public final void uploadDocs(int uploadId, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String>
            audios, String title, JsonArray attachments) {
        // Filters files the same way as uploadAudios.
        for (int i = 0; i < docs.size(); i++) {
            File file = new File(docs.get(i));
            if (file.exists() && FileUtils2.isWithinSizeLimit(file)) {
                uploadAttachment(file, uploadId, photos, docs, audios, title, attachments);
            }
        }

    }

    public final void uploadAttachment(File file, int uploadId, ArrayList<String> photos, ArrayList<String> docs,
                                  ArrayList<String> audios, String title, JsonArray attachments) {
        // Posts the in-progress notification for each file. Every post reuses the upload id, so it
        // updates one notification.
        if (listener != null) {
            String message = ValmeraApplication.getAppContext().getString(R.string.uploading_files);
            listener.showUploadNotification(1, uploadId, title, message);
        }
        // Asks for a signed URL for this file's type, and only the first returned entry is used.
        UploadResponseModel uploadResponseModel = sendUploadRequest(DateFormatter.buildUploadRequest(FileUtils2.getFileType(file), 1, false));
        if (uploadResponseModel != null) {
            // A null model or empty data leaves the file out without setting uploadFailed, unless
            // the request hit a network error.
            if (uploadResponseModel.getData() != null && uploadResponseModel.getData().size() > 0) {
                S3Uploader s3Uploader = new S3Uploader(file, uploadResponseModel.getData().get(0).getUploadSignedUrl(), uploadResponseModel.getData().get(0).getKey(), FileUtils2.getFileType(file), apiService);
                s3Uploader.setListener(new S3UploadListener() {
                    @Override
                    public void onProgress(Long percent) {

                    }

                    @Override
                    public void onUploadSuccess(Attachment attachment) {
                        // Each success appends one object with format, public_id, url and fileName
                        // to the shared attachments array.
                        JsonObject attachmentJson = new JsonObject();
                        attachmentJson.addProperty("format", attachment.getFormat());
                        attachmentJson.addProperty("public_id", attachment.getPublic_id());
                        attachmentJson.addProperty("url", attachment.getUrl());
                        attachmentJson.addProperty("fileName", attachment.getFileName());
                        attachments.add(attachmentJson);
                    }

                    @Override
                    public void onUploadFailed(Exception e) {
                        // Marks the whole upload failed, while files already added stay in
                        // attachments.
                        uploadFailed = true;
                    }
                });

                s3Uploader.upload();
            }
        }
    }

    public final void uploadImage(File file, int uploadId, ArrayList<String> photos, String title, JsonObject jsonObject) {
        if (listener != null) {
            String message = ValmeraApplication.getAppContext().getString(R.string.uploading_files);
            listener.showUploadNotification(1, uploadId, title, message);
        }
        UploadResponseModel uploadResponseModel = sendUploadRequest(DateFormatter.buildUploadRequest(FileUtils2.getFileType(file), 1, false));
        if (uploadResponseModel != null) {
            if (uploadResponseModel.getData() != null && uploadResponseModel.getData().size() > 0) {
                S3Uploader s3Uploader = new S3Uploader(file, uploadResponseModel.getData().get(0).getUploadSignedUrl(), uploadResponseModel.getData().get(0).getKey(), FileUtils2.getFileType(file), apiService);
                s3Uploader.setListener(new S3UploadListener() {
                    @Override
                    public void onProgress(Long percent) {

                    }

                    @Override
                    public void onUploadSuccess(Attachment attachment) {
                        // Writes to the top-level JSON, so with several photos each success
                        // overwrites imageUrl and the last one to succeed is kept.
                        jsonObject.addProperty("imageUrl", attachment.getUrl());
                    }

                    @Override
                    public void onUploadFailed(Exception e) {
                        // failed to upload file

                        uploadFailed = true;

                    }
                });
                s3Uploader.upload();
            }
        }
    }

    public final void uploadImagesForNotification(int uploadId, ArrayList<String> photos, String title, JsonObject jsonObject) {
        // Existence is checked on the picked path, but the size limit is checked on the file that
        // processFile returns, so a large photo may pass after preparation.
        for (int i = 0; i < photos.size(); i++) {
            File file = new File(photos.get(i));
            if (file.exists()) {
                if (listener != null)
                    file = listener.processFile(file);

                if (FileUtils2.isWithinSizeLimit(file)) {
                    uploadImage(file, uploadId, photos, title, jsonObject);
                }
            }
        }
    }

    public final void uploadPhotos(int uploadId, ArrayList<String> photos, ArrayList<String> docs, ArrayList<String>
            audios, String title, JsonArray attachments) {
        // Follows the same steps as uploadImagesForNotification, but results go into the
        // attachments array through uploadAttachment.
        for (int i = 0; i < photos.size(); i++) {
            File file = new File(photos.get(i));
            if (file.exists()) {
                if (listener != null)
                    file = listener.processFile(file);

                if (FileUtils2.isWithinSizeLimit(file)) {
                    uploadAttachment(file, uploadId, photos, docs, audios, title, attachments);
                }
            }
        }
    }


    /**
     * Implemented by AttachmentUploadService. Its methods are called from the thread running
     * doInBackground.
     */
    public interface UploadCallback {
        void dispatchApiRequest(int uploadId, JsonObject jsonObject, String apiTag, String planSlug, String courseId);

        void onUploadFinished(int uploadId);

        File processFile(File fileToUpload);

        Context getContext();

        /**
         * The task passes status 1 while uploading and 3 on failure, and never 2.
         */
        void showUploadNotification(int status, int uploadId, String title, String message);
    }
}
