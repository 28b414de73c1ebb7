/*
 * Creates the Download row inside one Realm write transaction and closes the repository's Realm.
 * It then starts MyDownloadService with the song's URL, share id and subtitle as extras. The
 * record is committed before the service starts, so the pending row already exists when the
 * service runs.
 */
package com.sylator.khmersongpro.manager;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sylator.khmersongpro.database.RealmRepository;
import com.sylator.khmersongpro.models.Download;
import com.sylator.khmersongpro.models.Song;
import com.sylator.khmersongpro.utility.AppUtils;

import io.realm.Realm;

import java.util.Date;

/**
 * Starts a song's download: stores its Download record as pending (status 0) and hands the song
 * to MyDownloadService, which saves the file as the song's share id + ".mp3"; that share id is
 * how the completion and Mp3ScanTask find the record again. The view is not used.
 */
public class SongDownloadManager {
    private static final SongDownloadManager instance = new SongDownloadManager();

    public static SongDownloadManager getInstance() {
        return instance;
    }

    public void download(Song song, Context context, View view) {
        Download download = new Download();
        // Nothing here looks for an existing record of the same song, so each call stores another
        // pending row.
        download.setId(AppUtils.generateUuid());
        download.setSong(song);
        download.setStatus(0);
        download.setDownloadDate(new Date());

        Realm realm = RealmRepository.getRealm();
        realm.beginTransaction();
        // copyToRealm stores a managed copy; the local download object itself stays unmanaged.
        realm.copyToRealm(download);
        realm.commitTransaction();
        RealmRepository.closeRealm();

        Intent intent = new Intent(context, MyDownloadService.class);
        intent.putExtra("songUrl", song.getUrl());
        intent.putExtra("shareId", song.getShareId());
        intent.putExtra("songDisplay", song.getSubtitle());
        context.startService(intent);
    }
}
