package utils;

import java.io.File;

import api.ApiService;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.base.TutorBaseModel;
import co.valmera.app.data.model.notices.history.Attachment;
import di.TracingAppComponent;
import io.reactivex.disposables.Disposable;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import schedulers.SchedulerProvider;
import upload.UploadCallback;

/**
 * Uploads one file for the signed-in tutor to the backend and tells the callback, on the main
 * thread, the uploaded attachment (its url) or the failure.
 */
public class AttachmentUploadTask {

    private final File file;
    private final TutorBaseModel tutor;
    private UploadCallback<Long> callback;
    private Disposable upload;

    public AttachmentUploadTask(File file, TutorBaseModel tutor) {
        this.file = file;
        this.tutor = tutor;
    }

    public void setCallback(UploadCallback<Long> callback) {
        this.callback = callback;
    }

    /** Starts the upload; the callback hears 100 (percent) once the file is sent. */
    public void execute() {
        TracingAppComponent component = ValmeraApplication.getInstance().tracingComponent;
        ApiService dataManager = component.dataManager();
        SchedulerProvider schedulers = component.schedulerProvider();
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        upload = dataManager.uploadFile(dataManager.getAccessToken(), file.getName(), tutor.getTutorId(), body)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.ui())
                .subscribe(response -> {
                    Attachment attachment = response.getData();
                    if (callback == null) return;
                    if (attachment == null) {
                        callback.onFailure(new IllegalStateException("The upload returned no file"));
                        return;
                    }
                    callback.onProgress(100L);
                    callback.onSuccess(attachment);
                }, throwable -> {
                    if (callback != null) {
                        callback.onFailure(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
                    }
                });
    }

    /** Stops the upload if it is still running; the callback then hears nothing more. */
    public void cancel(boolean mayInterrupt) {
        callback = null;
        if (upload != null) upload.dispose();
    }
}
