/*
 * Calls each registered LoadingListener's onDataChanged on the caller's thread, and the two named
 * change methods simply forward to onChanged. The copy-on-write list lets an observer remove
 * itself during a notification. An observer added twice is notified twice.
 */
package com.sylator.khmersongpro.observablelib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Changes of the library's downloads and playlists; each one tells every observer that the data
 * changed.
 */
public class ObservableListener {
    private final List<LoadingListener> observers = new CopyOnWriteArrayList<>();

    public void addObserver(LoadingListener observer) {
        observers.add(observer);
    }

    public void removeObserver(LoadingListener observer) {
        observers.remove(observer);
    }

    public void onChanged() {
        for (LoadingListener observer : observers) {
            observer.onDataChanged();
        }
    }

    public void onDefaultPlaylistChanged() {
        onChanged();
    }

    public void onPlaylistCreated() {
        onChanged();
    }
}
