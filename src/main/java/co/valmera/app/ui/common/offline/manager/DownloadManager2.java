package co.valmera.app.ui.common.offline.manager;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.offline.DownloadManager;

import api.ApiService;
import schedulers.SchedulerProvider;

/**
 * The app's offline downloads, on top of media3's DownloadManager; plays downloaded content
 * through the offline data source factory.
 */
public class DownloadManager2 {

    private final Context context;
    private final DataSource.Factory dataSourceFactory;
    private final DownloadManager downloadManager;
    private final ApiService dataManager;
    private final SchedulerProvider schedulerProvider;

    public DownloadManager2(Context context, DataSource.Factory dataSourceFactory,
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
}
