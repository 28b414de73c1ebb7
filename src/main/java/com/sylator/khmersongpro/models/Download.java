/*
 * A Realm model of one song's download. SongDownloadManager creates it as pending. deleteFile
 * removes the saved file from disk but leaves the row itself in place.
 */
package com.sylator.khmersongpro.models;

import io.realm.RealmObject;

import java.io.File;
import java.util.Date;

/**
 * Realm-stored download of one song. Status 0 is pending and 1 done, with the file path set when
 * it is done.
 */
public class Download extends RealmObject {
    private String id;
    private Song song;
    private int status;
    private String filePath;
    private Date create_date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public String getTitle() {
        // The title is read through the song reference, so a Download without a song throws a
        // NullPointerException here.
        return song.getTitle();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setDownloadDate(Date downloadDate) {
        this.create_date = downloadDate;
    }

    public void deleteFile() {
        if (filePath != null) {
            // The result of delete is not checked, so a missing file or a failed delete goes
            // unnoticed. A null path does nothing.
            new File(filePath).delete();
        }
    }
}
