/*
 * Runs attachment uploads as a started service. Each start command injects the upload handler,
 * attaches the service to it, and hands the intent's bundle to a new AttachmentUploadTask on the
 * thread pool. The task calls back here to post notifications on a silent channel, to prepare
 * photos, and to route the finished JSON to a handler method chosen by tag. The start id travels
 * with the task as its upload id, so it also serves as the notification id and as the argument to
 * stopSelf.
 */
package co.valmera.app.ui.common.attachment;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;

import com.google.gson.JsonObject;

import component.DaggerComponentBuilder;

import java.io.File;

import javax.inject.Inject;

import module.UploadServiceModule;

import upload.UploadHandler;

import utils.FileUtils;

public class AttachmentUploadService extends Service implements AttachmentUploadTask.UploadCallback {

    /**
     * Filled by injectDependencies on each start and null before the first one, which is why
     * onDestroy checks it.
     */
    @Inject
    public UploadHandler presenter;

    @Override
    public void showUploadNotification(int status, int notificationId, String title, String message) {

        try {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, "notifications_silent");


            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

            if (status == 1) {
                style.bigText(message);
                builder.setSmallIcon(android.R.drawable.stat_sys_upload);
                builder.setProgress(0,0, true);
                builder.setAutoCancel(false);
            } else if (status == 2) {
                style.bigText(message);
                builder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
                builder.setAutoCancel(true);
            } else if (status == 3) {
                style.bigText(message);
                builder.setSmallIcon(android.R.drawable.stat_notify_error);
                builder.setAutoCancel(true);
            }

            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setWhen(0L);
            builder.setContentTitle(title);
            builder.setStyle(style);
            mNotificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dispatchApiRequest(int uploadId, JsonObject jsonObject, String apiTag, String planSlug, String courseId) {

        switch (apiTag) {

            case "API_UPDATE_HW":
                presenter.updateHomework(uploadId, jsonObject, apiTag, planSlug);
                break;

            case "API_CREATE_NEW_NOTIFICATION":
                presenter.createNotification(uploadId, jsonObject, apiTag, planSlug);
                break;

            case "API_CREATE_EDIT_NEW_NOTIFICATION":
                presenter.createEditNotification(uploadId, jsonObject, apiTag, planSlug, courseId);
                break;

            case "API_CREATE_TUTOR_HW":
                presenter.createTutorHomework(uploadId, jsonObject, apiTag, planSlug);
                break;

            case "API_CREATE_FREE_RES_FOLDER":
                presenter.createFreeResourceFolder(uploadId, jsonObject, apiTag, planSlug);
                break;

            default:
                break;


        }
    }


    @Override
    public void onUploadFinished(int uploadId) {
        stopSelf(uploadId);
    }

    @Override
    public File processFile(File filesToUpload) {
        return FileUtils.prepareForUpload(this, filesToUpload);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The channel that showUploadNotification posts to: high importance, no sound, no vibration.
     * It must exist before the first post on API 26 and later.
     */
    public final void createSilentChannel() {

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel("notifications_silent", "Silent", NotificationManager.IMPORTANCE_HIGH);
        // Configure the notification channel.
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        notificationChannel.setVibrationPattern(new long[]{0, 100});
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Injects presenter from the application's component plus an UploadServiceModule bound to this
     * service. This must run before attachView uses presenter.
     */
    public final void injectDependencies() {
        DaggerComponentBuilder.builder()
                .uploadServiceModule(new UploadServiceModule(this))
                .applicationComponent(((ValmeraApplication) getApplication()).getTracingComponent()).build()
                .inject(this);
    }

    @Override
    public void onDestroy() {

        if (presenter != null)
            presenter.detachView();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createSilentChannel();
        }

        injectDependencies();
        presenter.attachView(this);

        if (intent == null) {
            stopSelf(startId);
            return Service.START_STICKY;
        }

        Message message = new Message();
        message.arg1 = startId;
        // Only the bundle under PARAM_BUNDLE is passed on; a null intent from a START_STICKY
        // restart carries no upload and is handled above.
        message.setData(intent.getBundleExtra("PARAM_BUNDLE"));
        AttachmentUploadTask attachmentUploadTask = new AttachmentUploadTask(presenter.getApiService());
        attachmentUploadTask.setListener(this);
        attachmentUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
