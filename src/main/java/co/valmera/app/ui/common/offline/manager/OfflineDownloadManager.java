package co.valmera.app.ui.common.offline.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;

import java.io.File;

import api.ApiService;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent;
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent;
import co.valmera.app.data.model.videostore.content.ContentBaseModel;
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity;
import constants.AppConstants;
import models.CourseItem;
import schedulers.SchedulerProvider;

/**
 * The app's offline downloads, on top of media3's DownloadManager; plays downloaded content
 * through the offline data source factory. A course's video or document is fetched into the
 * app's files (PRDownloader) and kept in the offline store; its status goes out on the live
 * event bus.
 */
public class OfflineDownloadManager {

    /** Status of an item, as media3's Download states: queued, downloading, completed, failed. */
    public static final int STATE_QUEUED = 0;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;

    /** A screen that shows the downloads hears when they change. */
    public interface Callback {
        void onDownloadsChanged();
    }

    private final Context context;
    private final DataSource.Factory dataSourceFactory;
    private final DownloadManager downloadManager;
    private final ApiService dataManager;
    private final SchedulerProvider schedulerProvider;

    public OfflineDownloadManager(Context context, DataSource.Factory dataSourceFactory,
                            DownloadManager downloadManager, ApiService dataManager,
                            SchedulerProvider schedulerProvider) {
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.downloadManager = downloadManager;
        this.dataManager = dataManager;
        this.schedulerProvider = schedulerProvider;
    }

    public void resumeDownloads() {
        downloadManager.resumeDownloads();
    }

    /**
     * Downloads a course's video or document (isDocument) from its url into the app's files and
     * keeps it in the offline store; returns the item as stored (downloading).
     */
    public CourseItem download(ContentBaseModel model, boolean isDocument) {
        CourseItem item = new CourseItem();
        item.setId(model.getCourseId() + "_" + model.getId());
        item.setContentId(model.getId());
        item.setCourseId(String.valueOf(model.getCourseId()));
        item.setCourseName(model.getCourseName());
        item.setTitle(model.getName());
        item.setDescription(model.getDescription());
        item.setType(String.valueOf(isDocument ? AppConstants.ContentType.DOCUMENT.getValue()
                : AppConstants.ContentType.VIDEO.getValue()));
        item.setUrl(model.getUrl());
        item.setPath(model.getUrl() == null ? "" : model.getUrl());
        boolean isZip = isDocument && "zip".equals(model.getFormat());
        item.setMimeType(isZip ? "application/zip" : isDocument ? "application/pdf" : "video/mp4");
        item.setCreatedAt(System.currentTimeMillis());
        item.setLastSeek(model.getLastSeek());
        File dir = new File(context.getFilesDir(), "offline");
        dir.mkdirs();
        String fileName = item.getId() + (isZip ? ".zip" : isDocument ? ".pdf" : ".mp4");
        item.setLocalPath(new File(dir, fileName).getAbsolutePath());
        item.setStatus(STATE_DOWNLOADING);
        dataManager.saveOfflineItem(item);
        post(new DownloadSocketEvent(item.getId(), STATE_DOWNLOADING));
        PRDownloader.download(model.getUrl(), dir.getAbsolutePath(), fileName).build().start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                item.setStatus(STATE_COMPLETED);
                item.setSize(new File(item.getLocalPath()).length());
                dataManager.saveOfflineItem(item);
                post(new DownloadSocketEvent(item.getId(), STATE_COMPLETED));
                post(new DownloadUpdateSocketEvent());
            }

            @Override
            public void onError(Error error) {
                item.setStatus(STATE_FAILED);
                dataManager.saveOfflineItem(item);
                post(new DownloadSocketEvent(item.getId(), STATE_FAILED));
            }
        });
        return item;
    }

    /** The downloaded video of that url, as a request that media3 plays from its file; null if none. */
    public DownloadRequest getDownloadRequest(Uri uri) {
        for (CourseItem item : dataManager.getOfflineCourseItems(null)) {
            if (item.getStatus() == STATE_COMPLETED && uri.toString().equals(item.getUrl())
                    && new File(item.getLocalPath()).exists()) {
                return new DownloadRequest.Builder(item.getId(), Uri.fromFile(new File(item.getLocalPath())))
                        .setMimeType(item.getMimeType())
                        .build();
            }
        }
        return null;
    }

    /** Opens the stored item of that id in the offline player. */
    public void openPlayer(FragmentManager fragmentManager, String title, Uri uri, String extension,
                           RenderersFactory renderersFactory, boolean preferExtensionDecoders, int host,
                           String id, int courseId, int type) {
        for (CourseItem item : dataManager.getOfflineCourseItems(null)) {
            if (item.getId().equals(id)) {
                context.startActivity(ExoPlayerActivity.Companion.createIntent(context, item, null, null)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
    }

    private void post(Object event) {
        ValmeraApplication app = (ValmeraApplication) context.getApplicationContext();
        if (app.liveEventBus != null) {
            app.liveEventBus.send((co.valmera.app.data.model.chatV2.events.BaseSocketEvent) event);
        }
    }
}
