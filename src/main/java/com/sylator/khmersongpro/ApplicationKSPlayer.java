/*
 * Sets up process-wide services once, when the Android process starts: ads, analytics, crash
 * reporting, the Realm database, the downloader, the image loader, the playback state's observers
 * and push notifications. onCreate fills the static appContext and mainHandler, so other code can
 * reach a Context and the UI thread without holding an Activity. getTracker builds its tracker
 * from the analytics instance fetched in onCreate, so it only works after onCreate has run.
 * onTerminate closes the Realm held by RealmRepository.
 */
package com.sylator.khmersongpro;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.database.SongDatabaseHelper;
import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.observablelib.ObservableListener;
import com.sylator.khmersongpro.observablelib.ObservablePlayerListener;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

public class ApplicationKSPlayer extends Application {
    public static Context appContext = null;
    /**
     * Bound to the main looper in onCreate; volatile so that threads other than the one running
     * onCreate see the assigned handler.
     */
    public static volatile Handler mainHandler = null;
    public static Point screenSize = new Point();
    public static float density = 1.0F;
    public SongDatabaseHelper appCache;

    // GA
    private static GoogleAnalytics analyticsInstance;
    /**
     * Static and created lazily by getTracker, so every caller shares one tracker.
     */
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        appContext = getApplicationContext();
        // Runnables posted to this handler run on the UI thread.
        mainHandler = new Handler(appContext.getMainLooper());

        analyticsInstance = GoogleAnalytics.getInstance(this);
        // Crashlytics
        Fabric.with(this, new Crashlytics());
        // Realm
        Realm.init(this);

        // The token can still be null if it has not been generated yet, so it is only logged when
        // present.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            Log.d("ApplicationKSPlayer", "FCM token: " + token);
        }
        //Initialization
        initNetwork();
        initImageLoader(appContext);
        // Both observers are attached to the PlaybackState singleton at startup, before any screen
        // can start playback.
        PlaybackState.getInstance().setProgressObserver(new ObservablePlayerListener());
        PlaybackState.getInstance().setListener(new ObservableListener());
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        OneSignal.sendTag("MyTag", "Android");
    }

    // Tracker for GA
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = analyticsInstance.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    private void initNetwork() {
        PRDownloader.initialize(getApplicationContext());
        // Both timeouts are in milliseconds, so 30000 gives 30 seconds each, and the downloader
        // keeps its records in its database.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder().setDatabaseEnabled(true).setReadTimeout(30000).setConnectTimeout(30000)
                .build();
        PRDownloader.initialize(getApplicationContext(), config);
    }

    @Override
    public void onTerminate() {
        // Closes the shared Realm instance while the application object is torn down.
        RealmRepository.getRealm().close();
        super.onTerminate();
    }

    public static void initImageLoader(Context context) {
        // Priority 3 is below Thread.NORM_PRIORITY (5), and 50 * 1024 * 1024 caps the disk cache
        // at 52,428,800 bytes. Cache files are named by MD5 hash, only one decoded size of each
        // image is kept in memory, and LIFO order loads the most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3).
                        denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
