/*
 * Forwards load-progress flags and data-change notices to every registered LoadingListener,
 * synchronously on the calling thread. The copy-on-write list lets a listener add or remove itself
 * during a notification. Each loop sees the list as it was when that loop began.
 */
package com.sylator.khmersongpro.observablelib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of the data loads: DataLoadTask and DataSyncTask set it, the dashboard listens.
 */
public class ObservablePlayerListener {
    private final List<LoadingListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(LoadingListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LoadingListener listener) {
        listeners.remove(listener);
    }

    public void setInProgress(boolean inProgress) {
        for (LoadingListener listener : listeners) {
            listener.onLoadingChanged(inProgress);
        }
    }

    public void notifyDataChanged() {
        for (LoadingListener listener : listeners) {
            listener.onDataChanged();
        }
    }
}
