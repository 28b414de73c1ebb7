/*
 * Runs a media browser service that publishes a session token and answers browse requests. Callers
 * the CallerValidator rejects get an empty root with no children, and allowed callers get
 * "media:/root/". Binds carrying the browser interface action go to the framework, and other binds
 * get a local binder. Unbinding releases resources and stops the service through the recorded
 * start id.
 */
package com.sylator.khmersongpro.manager;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.sylator.khmersongpro.security.CallerValidator;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi")
public class MusicService extends MediaBrowserServiceCompat {
    private CallerValidator callerValidator;
    private EmptyState emptyState = new EmptyState();

    private final IBinder binder = new MusicServiceBinder(this);

    private PendingIntent stopIntent;
    private AlarmManager alarmManager;
    private BroadcastReceiver dynamicReceiver = null;

    /**
     * Stays -1 until the first start command. stopSelf(-1) behaves like stopSelf() and stops
     * regardless, while a real id stops only if no later start has arrived.
     */
    private int lastStartId = -1;

    private boolean isBound = false;

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String command = intent.getStringExtra("command");
        }

    };

    @Override
    @SuppressLint("InlinedApi")
    public void onCreate() {
        super.onCreate();
        callerValidator = new CallerValidator(this);
        // Browser clients are connected only once the session token is set.
        setSessionToken(new MediaSessionCompat(this, "MusicService").getSessionToken());
    }

    @Override
    public IBinder onBind(Intent intent) {
        isBound = true;
        // SERVICE_INTERFACE marks a media browser client. Returning super's binder hands that
        // client to the browser framework, which then calls onGetRoot.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        } else {
            return binder;
        }
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        MediaBrowserServiceCompat.BrowserRoot root = null;
        // Rejected callers still get a root, so they can connect and use the session through a
        // MediaController without browsing.
        if (!callerValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            //Prevent browsing for unknown caller.
            Log.i(
                    "MusicService",
                    String.format(
                            "OnGetRoot: Browsing NOT ALLOWED for unknown caller. "
                                    + "Returning empty browser root so all apps can use MediaController."
                                    + "%s",
                            clientPackageName));
            root = new MediaBrowserServiceCompat.BrowserRoot("EMPTY_ROOT", null);
            return root;
        }

        root = new MediaBrowserServiceCompat.BrowserRoot("media:/root/", null);

        return root;
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // "EMPTY_ROOT" has no children.
        if (!"EMPTY_ROOT".equals(parentId)) {
            result.detach();
        } else {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
        }

    }

    @Override
    public void onRebind(Intent intent) {
        isBound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        releaseResources(true);
        // Stops at once when lastStartId is still -1 or is the newest start id. Otherwise a later
        // start command keeps the service running.
        stopSelf(lastStartId);
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        Log.i("MusicService", "onDestroy()");
        releaseResources(true);
        if (dynamicReceiver != null) {
            unregisterReceiver(dynamicReceiver);
            dynamicReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;

        // START_STICKY has the system recreate the service if it is killed after being started.
        return START_STICKY;
    }

    class EmptyState {
    }

    void releaseResources(boolean doReleaseService) {

    }
}
