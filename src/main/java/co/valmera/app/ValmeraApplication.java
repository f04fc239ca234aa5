/*
 * Sets up process-wide state at start-up: the Facebook SDK (only when both its ids are stored),
 * the Dagger component that fills the injected fields, six event buses, the image loader, a
 * process lifecycle observer and the event logger. Static fields, including instance and
 * appContext, are set in onCreate, so static getters return null before it runs. The media3
 * download stack is built lazily on first use and in this order: database provider, download
 * directory, SimpleCache, then DownloadManager and OfflineDownloadManager. Cached media is read
 * through an AES cipher source whose key is an MD5 hex of a string from the native library; the
 * static cacheMode, set through the encryption setters, picks plain reads or one of two keys.
 */
package co.valmera.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Log;

import analytics.EventLogger;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.media3.common.util.Util;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.AesCipherDataSink;
import androidx.media3.datasource.AesCipherDataSource;
import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.multidex.MultiDex;

import api.ApiService;

import chat.ChatRepository;

import co.valmera.app.data.model.chatV2.events.SocketEventRxBus;
import co.valmera.app.data.model.dynamiccards.safetynet.SafetyNetResponse;
import co.valmera.app.ui.common.offline.manager.OfflineDownloadManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import di.DaggerTracingAppComponent;
import di.TracingAppComponent;

import helpers.AppInfo;
import helpers.PermissionHelper;

import image.ImageLoaderHelper;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import mn.a_2;

import modules.ApplicationModule;

import network.NetworkRepository;

import rxbus.ClassPlusRxBus;

import schedulers.SchedulerProvider;

import utils.ViewUtils;
import chat.MessageReceiptHelper;

/**
 * Implementing CameraXConfig.Provider makes CameraX take its configuration from getCameraXConfig.
 */
public class ValmeraApplication extends Application implements CameraXConfig.Provider {

    /**
     * Set at the start of onCreate; getAndroidId and getAppContext depend on it.
     */
    public static Context appContext;
    public static a_2 sdkInstance;
    public String userAgent;
    /**
     * Hashes the message's bytes in the platform default charset and returns lowercase hex, two
     * digits per byte, so the 16-byte digest gives 32 characters. If MD5 is unavailable, it prints
     * the trace and returns an empty string.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder();
            byte[] bArr = digest;
            for (byte b : bArr) {
                // The & 255 turns a signed byte into 0 to 255. For example, -1 becomes 255, which
                // is "ff", rather than the eight-digit hex of a negative int.
                String hexString = Integer.toHexString(b & 255);
                // Pads a single digit, for example 10 gives "a" and then "0a". The loop runs at
                // most once, since the value never exceeds two hex digits.
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                hex.append(hexString);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Bound to the api-keys library loaded in the static block; if that load failed, calling this
     * throws UnsatisfiedLinkError.
     */
    public static native String getMagic();

    public static native String getNewMagic();

    public DatabaseProvider databaseProvider;
    public File downloadDirectory;
    public Cache downloadCache;
    public DownloadManager downloadManager;
    public OfflineDownloadManager offlineDownloadManager;
    public DownloadNotificationHelper downloadNotificationHelper;
    public boolean isActive = true;
    public boolean isRunning = true;
    public ClassPlusRxBus primaryBus;
    public ClassPlusRxBus secondaryBus;
    public ClassPlusRxBus chatBus;
    public ClassPlusRxBus notificationBus;
    public SocketEventRxBus socketEventBus;
    public SocketEventRxBus liveEventBus;
    /**
     * Built and used for injection in onCreate; null before that.
     */
    public TracingAppComponent tracingComponent;

    /** The app's event bus (the primary one): batch refreshes, sharing prompts and the like. */
    public ClassPlusRxBus getRxBus() {
        return primaryBus;
    }
    public boolean isConnected = true; // adding default value as true
    public SafetyNetResponse safetyNetResponse = null;
    public int pendingStatus = -1;

    public static boolean refreshContent = true;
    public static String session;
    @Inject
    public ImageLoaderHelper imageLoaderHelper;
    @Inject
    public SchedulerProvider pushHelper;
    @Inject
    public ApiService analyticsHelper;
    @Inject
    public PermissionHelper appDataManager;
    @Inject
    public ChatRepository chatRepository;
    public static String appOpenType = "APP_OPEN";
    public static String deviceId;
    public static Boolean onboardingSeen = Boolean.TRUE;
    public static Boolean isLive = Boolean.FALSE;
    public static Boolean stopCountdown = Boolean.FALSE;
    public static int playerState = -1;
    /**
     * Picks the cache read path in createUpstreamFactory: 0 reads plain files, 1 uses getMagicKey,
     * and any other value uses getNewMagicKey. The default of 2 therefore selects the new key.
     */
    public static int cacheMode = 2;
    /**
     * Only getMagicKey appends this, before hashing; getNewMagicKey ignores it.
     */
    public static String magicSuffix = "";
    public static int initialTab = 0;

    public static Boolean forceUpdate = Boolean.FALSE;
    public static int force_update_intent_index = 0;
    public static boolean isMessageSnackbarShown = false;
    /**
     * Assigned in onCreate after the Facebook block, so getInstance returns null until then.
     */
    public static ValmeraApplication instance;
    public static boolean isFacebookInitialized = false;
    /** The code of the organisation that this build is for; set in onCreate. */
    public static String ORG_CODE;
    public static int retryCount = 0;
    public static boolean isProxyEnabled = false;
    public static boolean isSessionActive = false;
    public static boolean isLogoutInProgress = false;
    public static boolean isLoggedIn = false;
    static {
        // Runs when the class loads, before attachBaseContext and onCreate.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        try {
            System.loadLibrary("api-keys");
        } catch (UnsatisfiedLinkError e) {
            // The keys' native library is not in this build; the app starts without it.
            Log.w("ValmeraApplication", "api-keys is not available: " + e.getMessage());
        }
    }


    public static synchronized ValmeraApplication getInstance() {
        return instance;
    }

    public ImageLoaderHelper getImageLoaderHelper() {
        return imageLoaderHelper;
    }


    public SocketEventRxBus getSocketEventBus() {
        return socketEventBus;
    }
    @Inject
    public NetworkRepository networkRepository;
    public NetworkRepository getNetworkRepository() {
        return networkRepository;
    }
    public static Context getAppContext() {
        return appContext;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        return Settings.Secure.getString(appContext.getContentResolver(), "android_id");
    }

    public static String getMagicKey() {
        // The MD5 hex of getMagic() plus the suffix is 32 ASCII characters. Its UTF-8 bytes, 32 of
        // them, become the AES key in createUpstreamFactory when cacheMode is 1.
        return md5Hex(getMagic() + magicSuffix);
    }

    public static String getNewMagicKey() {
        return md5Hex(getNewMagic());
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installed in attachBaseContext so the extra dex files are loaded before onCreate touches
        // any class in them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        // Both values must be stored: if either is null, the SDK is not initialised and
        // isFacebookInitialized stays false.
        String facebookId = getSharedPreferences("valmera_pref", MODE_PRIVATE)
                .getString("PREF_KEY_CURRENT_FACEBOOK_APP_ID", null);

        String clientToken = getSharedPreferences("valmera_pref", MODE_PRIVATE)
                .getString("PREF_KEY_CURRENT_FACEBOOK_CLIENT_TOKEN", null);

        if(facebookId!=null && clientToken!=null ) {
            isFacebookInitialized = true;
            // The id and client token are set before sdkInitialize, which starts the SDK with
            // them.
            FacebookSdk.setApplicationId(facebookId);
            FacebookSdk.setClientToken(clientToken);
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
            FacebookSdk.setAutoLogAppEventsEnabled(true);
        }

        instance = this;
        ORG_CODE = getString(R.string.org_code);
        sdkInstance = a_2.i(this);
        // Used as the User-Agent of every HTTP source made by createHttpFactory.
        this.userAgent = Util.getUserAgent(this, "ExoPlayerDemo");

        // One of each bus per process; their getters return null until this point.
        primaryBus = new ClassPlusRxBus();
        secondaryBus = new ClassPlusRxBus();
        chatBus = new ClassPlusRxBus();
        socketEventBus = new SocketEventRxBus();
        liveEventBus = new SocketEventRxBus();
        notificationBus = new ClassPlusRxBus();

        // Building the component with this module and then injecting fills the @Inject fields.
        // appDataManager, analyticsHelper and the others read below are null before this call.
        this.tracingComponent = DaggerTracingAppComponent.builder()
                .applicationModule(new ApplicationModule(this))
                .build();
        this.tracingComponent.inject(this);

        Log.v("ENV:", "Application " + appDataManager);
        appDataManager.initialize();
        session = AppInfo.INSTANCE.getSessionId();

        initImageLoader();

        AppLifecycleObserver observer = new AppLifecycleObserver(analyticsHelper);
        // Registered on the process lifecycle, so the observer follows the app as a whole coming
        // to and leaving the foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(observer);


        if (!analyticsHelper.isLoggerDisabled()) {
            // The logger is only set up when ApiService reports it is not disabled, using its user
            // id, user type and org id.
            EventLogger.INSTANCE.init(getAnalyticsHelper().getUserId(), getAnalyticsHelper().getUserType(), getAnalyticsHelper().getOrgId(), getApplicationContext());
        }
    }

    public TracingAppComponent getTracingComponent() {
        return tracingComponent;
    }

        public ApiService getAnalyticsHelper() {
        return analyticsHelper;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public ClassPlusRxBus getPrimaryBus() {
        return primaryBus;
    }

    public ClassPlusRxBus getSecondaryBus() {
        return secondaryBus;
    }

    public ClassPlusRxBus getChatBus() {
        return chatBus;
    }

    public ClassPlusRxBus getNotificationBus() {
        return notificationBus;
    }

    public SocketEventRxBus getLiveEventBus() {
        return liveEventBus;
    }

    /**
     * Made once and kept, because SimpleCache allows only one instance per folder; a second one on
     * the same folder would fail. NoOpCacheEvictor never evicts, so downloaded content stays until
     * it is removed. synchronized stops two threads from both creating it.
     */
    public synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), "downloads");
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }

    /**
     * Reads the field directly, so it reports 0 before the cache exists instead of creating it.
     */
    public long getCacheSpace() {
        Cache cache = this.downloadCache;
        if (cache != null) {
            return cache.getCacheSpace();
        }
        return 0L;
    }

    /**
     * The null check under synchronized makes repeated calls do nothing. The manager and offline
     * manager are created together, with a pool of 6 download threads.
     */
    public final synchronized void initDownloads() {
        if (downloadManager == null) {
            DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());
            DefaultDownloaderFactory downloaderFactory =
                    new DefaultDownloaderFactory(createCacheConfig(), Executors.newFixedThreadPool(6));
            downloadManager = new DownloadManager(this, downloadIndex, downloaderFactory);
            offlineDownloadManager = new OfflineDownloadManager(this, createOfflineFactory(),
                    downloadManager, analyticsHelper, pushHelper);
        }
    }

    /**
     * initDownloads sets offlineDownloadManager, so it is non-null for the call below.
     */
    public void resumeDownloads() {
        if (offlineDownloadManager == null) {
            initDownloads();
        }
        offlineDownloadManager.resumeDownloads();
    }

    public void setCacheMode(int cacheMode) {
        // Static, so the change affects every upstream source created afterwards across the
        // process.
        ValmeraApplication.cacheMode = cacheMode;
    }

    public void setPlayerState(int state) {
        playerState = state;
    }

    /** The speed warning of a protected video shows once a run. */
    public static boolean speedWarningShown;
    public String encryptionKey;
    public boolean encrypted;
    public int encryptionVersion;

    /** The playing item's key; the cache's own key is read from the native library (cacheMode). */
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /** An item that is not encrypted is read as a plain file (cacheMode 0). */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        // Examples: encrypted with version 0 gives max(1, 0) = 1, the old key; version 2 gives 2,
        // the new key; not encrypted gives 0, plain files.
        setCacheMode(encrypted ? Math.max(1, encryptionVersion) : 0);
    }

    public void setEncryptionVersion(int encryptionVersion) {
        this.encryptionVersion = encryptionVersion;
        // When not encrypted the version is only stored; setEncrypted applies it later, so either
        // call order ends in the same cacheMode.
        if (encrypted) setCacheMode(Math.max(1, encryptionVersion));
    }

    public void setMagicSuffix(String magicSuffix) {
        ValmeraApplication.magicSuffix = magicSuffix;
    }

    public static DataSource createUpstreamFactory() {
        // cacheMode is read on every call, so sources that are already open keep the mode they
        // were made with.
        switch (cacheMode) {
            case 0:
                return new FileDataSource();
            case 1:
                return new AesCipherDataSource(Util.getUtf8Bytes(getMagicKey()), new FileDataSource());
            default:
                return new AesCipherDataSource(Util.getUtf8Bytes(getNewMagicKey()), new FileDataSource());
        }
    }

    public HttpDataSource.Factory createHttpFactory() {
        return new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }

    public static DataSink createCacheDataSourceFactory(Cache cache) {
        // Cache files are split at 5 MiB and writes are buffered 20 KiB at a time.
        CacheDataSink cacheDataSink = new CacheDataSink(cache, 5 * 1024 * 1024, 20 * 1024);
        // Writes are always encrypted with getNewMagicKey whatever cacheMode is, using a 10 KiB
        // scratch buffer.
        return new AesCipherDataSink(Util.getUtf8Bytes(getNewMagicKey()), cacheDataSink, new byte[10 * 1024]);
    }

    public static DataSource.Factory getUpstreamFactory() {
        // The lambda calls createUpstreamFactory for every source it makes, so each source takes
        // the cacheMode current at that moment.
        return () -> createUpstreamFactory();
    }

    public static DataSink.Factory getCacheFactory(Cache cache) {
        return () -> createCacheDataSourceFactory(cache);
    }

    public CacheDataSource.Factory createCacheConfig() {
        // Network data comes through HTTP with userAgent, is written to the cache through the
        // encrypting sink, and is read back through the cipher source.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, createHttpFactory());
        return new CacheDataSource.Factory()
                .setCache(getDownloadCache())
                .setCacheWriteDataSinkFactory(getCacheFactory(getDownloadCache()))
                .setCacheReadDataSourceFactory(getUpstreamFactory())
                .setUpstreamDataSourceFactory(dataSourceFactory)
                .setFlags(2);
    }

    public DataSource.Factory createOfflineFactory() {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, createHttpFactory());
        // A null write sink factory makes this factory only read the cache: data fetched from the
        // network is played but not stored.
        return new CacheDataSource.Factory()
                .setCache(getDownloadCache())
                .setUpstreamDataSourceFactory(dataSourceFactory)
                .setCacheReadDataSourceFactory(getUpstreamFactory())
                .setCacheWriteDataSinkFactory(null)
                .setFlags(2);
    }

    public RenderersFactory createRenderersFactory(boolean downloadExtensions) {
        // isTestBuild returns false here, so the mode is OFF. Where it returns true,
        // downloadExtensions picks PREFER and otherwise ON.
        int extensionRendererMode = isTestBuild() ? (downloadExtensions
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON) : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(extensionRendererMode);
        // Asynchronous codec queueing is only forced when ViewUtils.isEnabled accepts the async
        // queueing setting from ApiService.
        if (ViewUtils.isEnabled(getAnalyticsHelper().getAsyncQueueingConfig())) {
            renderersFactory.forceEnableMediaCodecAsynchronousQueueing();
        }
        return renderersFactory;
    }

    public final File getDownloadDirectory() {
        if (downloadDirectory == null) {
            // getExternalFilesDir returns null when external storage is unavailable; the app's
            // internal files folder is then used and kept for later calls.
            downloadDirectory = getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = getFilesDir();
            }
        }
        return downloadDirectory;
    }

    public DownloadManager getDownloadManager() {
        initDownloads();
        return downloadManager;
    }

    public DownloadNotificationHelper getDownloadNotificationHelper() {
        if (downloadNotificationHelper == null) {
            // Notifications are posted on the "offline_download_channel" channel id.
            downloadNotificationHelper =
                    new androidx.media3.exoplayer.offline.DownloadNotificationHelper(this, "offline_download_channel");
        }
        return downloadNotificationHelper;
    }

    public OfflineDownloadManager getOfflineDownloadManager() {
        initDownloads();
        return offlineDownloadManager;
    }

    @Override
    public CameraXConfig getCameraXConfig() {
        // Starts from the default Camera2 setup and keeps only error-level CameraX logs.
        return CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                .setMinimumLoggingLevel(Log.ERROR)
                .build();
    }

    public boolean isTestBuild() {
        return false;
    }

    public final void initImageLoader(){
        // RGB_565 uses 2 bytes per pixel instead of 4, and images are cached both in memory and on
        // disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        // LIFO loads the most recently requested images first; disk cache files are named by their
        // MD5.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(config);
    }

    public final DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            // The same provider backs both the download cache and the download index.
            databaseProvider = new StandaloneDatabaseProvider(this);
        }
        return databaseProvider;
    }
    public ChatRepository getAppDataManager(){
        return chatRepository;
    }

    /** One-shot flags: the home opens the category screen or the feedback screen once when set. */
    public boolean shouldOpenCategory;
    public boolean shouldOpenFeedback;


    private MessageReceiptHelper messageReceiptHelper;

    /** The chat read-receipt sender, made on first use with the data manager. */
    public synchronized MessageReceiptHelper getMessageReceiptHelper() {
        // Made on first call with analyticsHelper; synchronized so concurrent callers get one
        // instance.
        if (messageReceiptHelper == null) {
            messageReceiptHelper = new MessageReceiptHelper(analyticsHelper);
        }
        return messageReceiptHelper;
    }

    /** True until the first screen of this process has checked for a forced update. */
    public static boolean isFirstLaunch = true;

    /** Whether a screen should still ask Play for an in-app update in this process. */
    public boolean checkForUpdate = true;

    /** True until the tutor home of this process has fetched its once-a-session data. */
    public boolean isFreshSession = true;

    /**
     * The tutor home's name for shouldOpenCategory: whether the category screen is still to be
     * opened in this process. (The static isFirstLaunch is the update check's flag.)
     */
    public boolean isFirstLaunch() {
        return shouldOpenCategory;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        shouldOpenCategory = firstLaunch;
    }

    /** The tutor home's name for shouldOpenFeedback: whether the feedback screen is still to be opened. */
    public boolean isFeedbackPending() {
        return shouldOpenFeedback;
    }

    public void setFeedbackPending(boolean feedbackPending) {
        shouldOpenFeedback = feedbackPending;
    }
}
