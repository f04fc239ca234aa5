package listeners;

import co.valmera.app.data.model.notices.history.Attachment;

/** Told how an upload to a signed url goes: its progress, then the stored file or the failure. */
public interface S3UploadListener {
    void onProgress(Long percent);

    void onUploadSuccess(Attachment attachment);

    void onUploadFailed(Exception e);
}
