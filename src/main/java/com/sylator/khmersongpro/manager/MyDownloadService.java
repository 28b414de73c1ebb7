/*
 * Turns each start intent into a DownloadManager request that saves into the songs directory as
 * the shareId plus ".mp3". A receiver for the completion broadcast is registered on the
 * application context in onCreate and removed in onDestroy. Two maps link the stages: one maps the
 * song URL to its shareId and is filled when the song is queued, the other maps the download id to
 * its expected path. On completion the receiver reads the download row and prefers its local URI
 * to the expected path. For an existing file with a known shareId, it records the download and
 * notifies the PlaybackState listener.
 */
package com.sylator.khmersongpro.manager;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.sylator.khmersongpro.ApplicationKSPlayer;
import com.sylator.khmersongpro.utility.AppUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Enqueues song downloads with DownloadManager. When one completes, it marks the song's download
 * done, found by its shareId. The service stops once no tracked downloads remain.
 */
public class MyDownloadService extends Service {
    private DownloadManager downloadManager;
    /**
     * Keyed by the URL string as queued. The completion lookup uses the row's request URI, so the
     * two must match exactly. A second download of the same URL replaces the stored shareId.
     */
    private HashMap<String, String> uriToShareId = new HashMap<>();
    /**
     * Holds one entry per queued download; the service stops when the receiver empties it.
     */
    private HashMap<Long, String> downloadPaths = new HashMap<>();
    private Toast toast;
    String logTag = "TAG";
    /**
     * These are instance fields, so each new instance restarts them at 0 and createCount always
     * logs 1.
     */
    int createCount = 0, startCount = 0, destroyCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "onCreate: Server " + ++createCount);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on the application context, so onDestroy must unregister from that same
        // context.
        ApplicationKSPlayer.appContext.registerReceiver(downloadCompleteReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.d(logTag, "onStartCommand: " + "Service" + (++startCount) + " " + intent + " " + flags + " " + startId);
            // A null intent queues nothing and shows no toast.
            if (intent != null) {
                String songUrl = intent.getStringExtra("songUrl");
                String shareId = intent.getStringExtra("shareId");
                String songDisplay = intent.getStringExtra("songDisplay");
                // startDownload catches its own failures, so the toast below still shows for a
                // request that did not enqueue.
                queueDownload(songUrl, shareId, songDisplay);
                toast = Toast.makeText(ApplicationKSPlayer.appContext, "ទាញយក " + songDisplay, Toast.LENGTH_SHORT );
                toast.show();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);

        }

        // START_REDELIVER_INTENT makes the system restart a killed service with the intents it had
        // not yet stopped for, and each one queues its download again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy: Service " + (++destroyCount));
        ApplicationKSPlayer.appContext.unregisterReceiver(downloadCompleteReceiver);
        super.onDestroy();
    }

    public void queueDownload(String songUrl, String shareId, String songDisplay) {
        uriToShareId.put(songUrl, shareId);
        startDownload(songUrl, shareId, songDisplay);
    }

    public void startDownload(String songUrl, String shareId, String songDisplay) {
        try {
            Uri songUri = Uri.parse(songUrl);
            DownloadManager.Request request = new DownloadManager.Request(songUri);
            request.setTitle(songDisplay);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            } else {
                request.setVisibleInDownloadsUi(true);
            }
            String downloadFilePath = buildFilePath(shareId);
            request.setDestinationUri(Uri.fromFile(new File(downloadFilePath)));
            Context context = ApplicationKSPlayer.appContext;
            // The receiver uses this field, so it stays null until a download has been queued.
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId = downloadManager.enqueue(request);
            downloadPaths.put(downloadId, downloadFilePath);
        } catch (Exception ex) {
            Crashlytics.logException(ex);

        }
    }

    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Yields -1 when the extra is missing; the query then finds no row and nothing
                // changes.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                String title = intent.getStringExtra("title");

                Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                Cursor cursor = downloadManager.query(query);
                // With no row, no entry is removed and the stop check is skipped.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    int columnIndexRemoteUrl = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                    int columnIndexFileUrl = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

                    String songTitle = cursor.getString(columnIndex);
                    String songRemoteUri = cursor.getString(columnIndexRemoteUrl);
                    String songLocalUrl = cursor.getString(columnIndexFileUrl);
                    String filePath = downloadPaths.get(downloadId);

                    // The local URI reported by DownloadManager takes priority over the path built
                    // at enqueue time.
                    if (songLocalUrl != null && songLocalUrl.length() != 0) {
                        filePath = songLocalUrl;
                    }
                    // With neither a tracked path nor a local URI, the id is dropped and the
                    // service may stop, without marking anything done.
                    if (filePath == null) {
                        downloadPaths.remove(downloadId);
                        if (downloadPaths.size() == 0)
                            stopSelf();

                        cursor.close();
                        return;
                    }

                    if (filePath.contains("file://")) {
                        filePath = filePath.replace("file://", "");
                    }
                    Log.d(logTag, "onReceive: " + filePath + " " + downloadPaths.toString() + " " + downloadId);

                    if (filePath != null && !filePath.isEmpty()) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The shareId is found through the row's remote URI, which is the same
                            // URL that queueDownload stored.
                            final String shareId = uriToShareId.get(songRemoteUri);
                            if (shareId != null && shareId.length() > 0) {
                                AppUtils.markDownloadDone(filePath, shareId);
                                PlaybackState.getInstance().getListener().onChanged();
                            }

                        } else {
                            Log.i("T", "File Download not exist: failed");


                        }
                        // Removed whether or not the file exists, so a missing file is not
                        // retried.
                        downloadPaths.remove(downloadId);
                    }
                    if (downloadPaths.size() == 0)
                        stopSelf();

                }
                cursor.close();
            } catch (Exception ex) {
                Crashlytics.logException(ex);

            }
        }
    };

    public String buildFilePath(String fileName) {
        // The directory is joined with no separator added, so it must end in one; a directory
        // "/songs/" and shareId "ab12" give "/songs/ab12.mp3".
        return AppUtils.getSongsDirectory() + fileName + ".mp3";

    }
}
