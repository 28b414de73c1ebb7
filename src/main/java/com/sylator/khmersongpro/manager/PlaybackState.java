package com.sylator.khmersongpro.manager;

import com.sylator.khmersongpro.models.SongArtist;
import com.sylator.khmersongpro.observablelib.ObservableListener;
import com.sylator.khmersongpro.observablelib.ObservablePlayerListener;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class PlaybackState {

    private static final PlaybackState instance = new PlaybackState();
    public List<String> paths;
    public RealmList<SongArtist> songs;
    public int count;
    private float volume;
    private int position;
    private boolean autoPlay;
    private int repeatMode;
    private boolean paused;
    private ObservablePlayerListener progressObserver;
    private ObservableListener listener;

    private PlaybackState() {
        this.volume = 0.0f;
        this.position = 0;
        this.autoPlay = true;
        this.repeatMode = 0;
        this.paused = false;
        this.paths = new ArrayList<>();
    }

    public static PlaybackState getInstance() {
        return instance;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public RealmList<SongArtist> getSongs() {
        return songs;
    }

    public void setSongs(RealmList<SongArtist> songs) {
        this.songs = songs;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
