/*
 * Drives the app under Robolectric, with all state static and shared by every test in the JVM.
 * reset runs before each test: it clears the app's singletons and builds the playback service,
 * registering its binder for bindService. cleanup runs after each test and tears that down. Time
 * moves only through waitFor and settle, which idle the main looper in 10 ms steps, forward queued
 * service starts and sleep so background threads can run. start chains the server, the device
 * setup, the splash launch with permissions granted and the main screen, then waits until two
 * loads have finished.
 */
package com.sylator.khmersongpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sylator.khmersongpro.activities.KSBaseActivity;
import com.sylator.khmersongpro.activities.SplashActivity;
import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.manager.MusicPlayerService;
import com.sylator.khmersongpro.manager.MyDownloadService;
import com.sylator.khmersongpro.manager.PlaybackManager;
import com.sylator.khmersongpro.manager.PlaybackPreferences;
import com.sylator.khmersongpro.utility.AssetCopyTask;
import com.sylator.khmersongpro.manager.PlaybackState;
import com.sylator.khmersongpro.observablelib.LoadingListener;
import com.sylator.khmersongpro.observablelib.ObservablePlayerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ksserver.CatalogueServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app the way a device does: the server replacement on this machine, the device's part
 * (media info for every song address, mounted storage), the launcher start with the permission
 * dialog answered, and waits on the main looper.
 */
public class AppHarness {
    /**
     * Started lazily by server() and kept across tests until stopServer, so tests in one JVM reuse
     * one instance.
     */
    private static CatalogueServer server;
    /**
     * Zeroed by countLoads and raised by its listener each time a load reports it has stopped
     * loading.
     */
    public static int loadsFinished;
    /**
     * The observer the counting listener was added to, kept so the same observer never gets a
     * second listener.
     */
    private static ObservablePlayerListener counted;
    /**
     * Every controller open() built, in opening order, so cleanup can destroy them newest first.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    public static ServiceController<MusicPlayerService> playbackService;
    public static ServiceController<MyDownloadService> downloadService;
    /**
     * Shared by both services and never reset, so every start command gets a distinct, rising
     * start id.
     */
    private static int startId;

    /**
     * Forgets what an earlier test left in the app's process-wide state (the artist links that
     * songs cache among it), as a new process would;
     * Picasso's singleton goes too, since Robolectric quits its threads' loopers after each test.
     */
    public static void reset() throws ReflectiveOperationException {
        // The static singleton is cleared through reflection, so the next use builds a fresh
        // instance on live loopers.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        RealmRepository.clearCache();
        PlaybackPreferences.playlist.clear();
        PlaybackPreferences.shuffledPlaylist.clear();
        PlaybackPreferences.currentSong = null;
        PlaybackState.getInstance().setArtistsSongId(0);
        PlaybackManager.repeatMode = 0;
        PlaybackManager.shuffle = false;
        // Media info and storage state are set again for every test.
        device();
        // The service is created but not started. Its onBind(null) binder goes to the shadow
        // application, so any bindService to this component connects to this instance.
        playbackService = Robolectric.buildService(MusicPlayerService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicPlayerService.class), playbackService.get().onBind(null));
        // A download service is built only when runStartedServices first sees an intent for it.
        downloadService = null;
    }

    /** What the system does with the start commands the app sent to its services. */
    public static void runStartedServices() {
        Intent intent;
        // Drains the queue of startService intents in order. Intents for the download service go
        // to it, and every other intent goes to the playback service when one exists.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MyDownloadService.class.getName())) {
                if (downloadService == null) {
                    downloadService = Robolectric.buildService(MyDownloadService.class).create();
                }
                downloadService.withIntent(intent).startCommand(0, ++startId);
            } else if (playbackService != null) {
                playbackService.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** The playback service's foreground notification as it shows, or null before it posts one. */
    public static View shownNotification() {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout so tests can read
        // its views.
        Notification notification = shadowOf(playbackService.get()).getLastForegroundNotification();
        return notification == null ? null : notification.contentView.apply(app(), new FrameLayout(app()));
    }

    /** Stops playback and destroys the activities the test opened, newest first. */
    public static void cleanup() {
        PlaybackManager.getInstance().stopPlayback(app(), true, true);
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                // A controller that throws is skipped, so the remaining activities are still torn
                // down.
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app itself
            }
        }
        opened.clear();
        // reset always builds a new playback service, so it is always destroyed; the download
        // service is destroyed only if one was built.
        playbackService.destroy();
        if (downloadService != null) {
            downloadService.destroy();
        }
    }

    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Picks an item of the popup menu the last tap opened, as a finger on its row would. */
    public static void choose(int itemId) {
        // Searches the popup's content tree depth first for a ListView, the view whose adapter
        // holds the menu items.
        ListView list = findList(shadowOf(app()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // Goes through the list's item click listener, with the row position and the item
                // id.
                list.performItemClick(null, i, itemId);
            }
        }
        settle(100);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The loop condition doubles as the ViewGroup check, so a leaf that is not a ListView
        // yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The main screen as the notification opens it, over the bundled catalogue. */
    public static KSBaseActivity openMain() {
        // The catalogue is copied and the database opened before the activity reads them.
        copyAsset();
        KSBaseActivity main = open(KSBaseActivity.class, new Intent(app(), KSBaseActivity.class)).get();
        settle(100);
        return main;
    }

    /** The first-run asset copy as SplashActivity does it, then the database opened. */
    public static void copyAsset() {
        final boolean[] copied = {false};
        // The callback sets a flag that waitFor polls while idling the looper and forwarding
        // service starts.
        new AssetCopyTask(() -> copied[0] = true).execute("");
        waitFor("the asset copy", () -> copied[0]);
        // Opened only after the copy has finished, so the database file is in place.
        RealmRepository.getRealm();
    }

    public static CatalogueServer server() throws IOException {
        if (server == null) {
            // Started once on a fixed port and reused on later calls.
            server = CatalogueServer.start(8719);
        }
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static void device() {
        // Every data source reports a 180000 ms duration and no preparation delay, so any song
        // address prepares at once without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void waitFor(String what, Callable<Boolean> done) {
        // A 20 s real-time limit; on timeout the AssertionError names what was awaited.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                // Each pass idles 10 ms of looper time, delivers service starts queued by that
                // work, then sleeps 10 ms of real time for background threads.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                runStartedServices();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            // Assertion failures, including the timeout, keep their message; any other exception
            // from done, InterruptedException among them, is wrapped in an AssertionError.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app run for a while, its clock moving with real time, for work off the main thread. */
    public static void settle(long millis) {
        // Bounded by real time, not looper time: each step takes at least 20 ms, so 300 ms allows
        // at most about 15 steps.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runStartedServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Prints the texts the activity shows on screen, in layout order, and saves its picture as
     * target/screens/<name>.png (needs the native graphics mode).
     */
    public static String show(Activity activity, String name) throws IOException {
        settle(300);
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + texts);
        // Needs a laid-out decor view, because createBitmap throws for a zero width or height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Hidden views and views wholly off screen are skipped, and so are their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** What the start command shows of the splash screen before the permission answer. */
    public interface Screens {
        void splash(SplashActivity splash) throws Exception;
    }

    /** SplashActivity launched from the launcher, its permission request granted. */
    public static ActivityController<SplashActivity> launchSplash(Screens screens) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashActivity.class);
        ActivityController<SplashActivity> splash = open(SplashActivity.class, launch);
        if (screens != null) {
            screens.splash(splash.get());
        }
        // Read before the dialog's start intent is taken off the queue below.
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        // the permission dialog is the activity the request started
        shadowOf(splash.get()).getNextStartedActivity();
        // Granting in the shadow application first makes later permission checks agree with the
        // result delivered next.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The activity receives the answer directly, with every permission granted, as a tap on
        // allow would give it.
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return splash;
    }

    /** Opens the activity that the given one started, as the system would. */
    public static <T extends Activity> ActivityController<T> openStarted(Activity from, Class<T> type) {
        // Polls because the splash may start the next activity only after background work.
        waitFor(type.getSimpleName() + " to be started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // If a different activity was started, the test fails and names the class that was
        // started.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return open(type, intent);
    }

    /**
     * The whole first start: splash, permissions, asset copy, the main screen, then the stats
     * upload, the sync and the full fetch, until both data loads have ended.
     */
    public static ActivityController<KSBaseActivity> start() throws Exception {
        return start(null);
    }

    public static ActivityController<KSBaseActivity> start(Screens screens) throws Exception {
        server();
        device();
        // Counting starts before the launch, so loads that begin during the splash are counted
        // too.
        countLoads();
        ActivityController<SplashActivity> splash = launchSplash(screens);
        ActivityController<KSBaseActivity> main = openStarted(splash.get(), KSBaseActivity.class);
        // The two loads are the sync and the full fetch that the start sequence runs.
        waitFor("the start-up sync and full fetch", () -> loadsFinished >= 2);
        return main;
    }

    /** Counts the data loads that end, in loadsFinished. */
    public static void countLoads() {
        loadsFinished = 0;
        // With the same observer the listener is already attached, so only the counter is zeroed.
        if (counted == PlaybackState.getInstance().getProgressObserver()) {
            return;
        }
        counted = PlaybackState.getInstance().getProgressObserver();
        counted.addListener(new LoadingListener() {
            @Override
            public void onDataChanged() {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Every report of false counts, so a load that reports false twice is counted
                // twice.
                if (!isLoading) {
                    loadsFinished++;
                }
            }
        });
    }
}
