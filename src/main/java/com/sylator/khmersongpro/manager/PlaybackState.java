/*
 * Holds playback state shared across the app in one eagerly created instance. It stores progress,
 * list position, the prepared song id, the pause flag, the song paths, the artists for a song and
 * two observers. Components read and write these through getInstance(). Mp3ScanTask, for one,
 * calls the listener's onChanged after a library scan, so that listener must be registered before
 * a scan finishes.
 */
package com.sylator.khmersongpro.manager;

import com.sylator.khmersongpro.models.SongArtist;
import com.sylator.khmersongpro.observablelib.ObservableListener;
import com.sylator.khmersongpro.observablelib.ObservablePlayerListener;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class PlaybackState {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking to
     * build the instance.
     */
    private static final PlaybackState instance = new PlaybackState();
    public List<String> paths;
    public RealmList<SongArtist> songArtists;
    public int artistsSongId;
    private float progress;
    private int position;
    private boolean autoPlay;
    private int preparedSongId;
    private boolean paused;
    private ObservablePlayerListener progressObserver;
    private ObservableListener listener;

    /**
     * Private, so getInstance is the only way to reach the state. paths starts as an empty list,
     * while songArtists and both observers stay null until a setter fills them.
     */
    private PlaybackState() {
        this.progress = 0.0f;
        this.position = 0;
        this.autoPlay = true;
        this.preparedSongId = 0;
        this.paused = false;
        this.paths = new ArrayList<>();
    }

    public static PlaybackState getInstance() {
        return instance;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ObservablePlayerListener getProgressObserver() {
        return progressObserver;
    }

    public void setProgressObserver(ObservablePlayerListener progressObserver) {
        this.progressObserver = progressObserver;
    }

    public ObservableListener getListener() {
        return listener;
    }

    public void setListener(ObservableListener listener) {
        this.listener = listener;
    }

    public int getArtistsSongId() {
        return artistsSongId;
    }

    public void setArtistsSongId(int artistsSongId) {
        this.artistsSongId = artistsSongId;
    }

    public RealmList<SongArtist> getSongArtists() {
        return songArtists;
    }

    public void setSongArtists(RealmList<SongArtist> songArtists) {
        this.songArtists = songArtists;
    }

    public int getPreparedSongId() {
        return preparedSongId;
    }

    public void setPreparedSongId(int preparedSongId) {
        this.preparedSongId = preparedSongId;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
