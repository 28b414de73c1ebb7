/*
 * Scans the songs directory on an AsyncTask background thread and marks matching Download records
 * in Realm as completed. A match is made by taking each MP3 file name without ".mp3" and looking
 * it up as song.share_id. Afterwards, on the main thread, it tells PlaybackState's listener that
 * the data changed.
 */
package com.sylator.khmersongpro.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.sylator.khmersongpro.models.Download;
import com.sylator.khmersongpro.utility.AppUtils;

import io.realm.Realm;

import java.io.File;
import java.util.Date;

public class Mp3ScanTask extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(final String... strings) {
        return scanSongFiles(strings);
    }

    @Override
    protected void onPostExecute(String s) {
        onScanFinished(s);
    }

    protected String scanSongFiles(String... params) {
        // Realm instances are bound to the thread that opens them, so this one is opened and
        // closed within the background work.
        Realm realm = Realm.getDefaultInstance();
        try {

            final String directory = AppUtils.getSongsDirectory();
            File f = new File(directory);
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getName();
                // The test finds ".mp3" anywhere in the name, and replace strips every occurrence,
                // so "abc.mp3" gives share_id "abc" and so does "abc.mp3.mp3".
                if (fileName.contains(".mp3")) {
                    String tempFileName = fileName.replace(".mp3", "");
                    final Download download = realm.where(Download.class).equalTo("song.share_id", tempFileName).findFirst();
                    if (download != null) {
                        // status 1 marks a completed download
                        if (download.getStatus() != 1) {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // The path is built by plain concatenation, so it is right
                                    // only when getSongsDirectory returns a path ending in a
                                    // separator.
                                    download.setFilePath(directory + tempFileName + ".mp3");
                                    download.setStatus(1);
                                    download.setDownloadDate(new Date());
                                    Log.d("Files", "Found download: " + download.getTitle());
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            realm.close();
        }
        return null;
    }

    protected void onScanFinished(String s) {
        // The listener must already be set in PlaybackState; it is called even when the scan
        // stopped early on an exception.
        PlaybackState.getInstance().getListener().onChanged();
        super.onPostExecute(s);
    }
}
