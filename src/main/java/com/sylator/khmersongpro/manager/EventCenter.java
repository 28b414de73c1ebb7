/*
 * Keeps an ordered list of listeners per integer event id, without duplicates and guarded by the
 * instance lock, and delivers events to them on the main thread. Dispatch works on a copy of the
 * list taken under the lock. A listener may therefore add or remove observers, itself included,
 * while it is being notified, and the change applies from the next event. A listener registered
 * under several ids is called once for each matching event.
 */
package com.sylator.khmersongpro.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Observers per event id. postEvent hands the event to onEvent of each observer of that id, at
 * once on the main thread or posted there from any other thread; postEventAsync always posts and
 * hands its arguments to onSongChanged.
 */
public class EventCenter {
    public static final int EVENT_PLAY_STATE_CHANGED = 1;
    public static final int EVENT_PROGRESS_CHANGED = 2;
    public static final int EVENT_SONG_SELECTED = 3;
    public static final int EVENT_SONG_PLAYING = 4;
    public static final int EVENT_EARPIECE_CHANGED = 5;
    public static final int PLAYER_STATE_REFRESH = 6;

    public interface EventListener {
        void onEvent(int eventType, Object... args);

        void onSongChanged(Object... args);
    }

    private static final EventCenter instance = new EventCenter();
    private final SparseArray<List<EventListener>> observers = new SparseArray<>();

    public static EventCenter getInstance() {
        return instance;
    }

    /**
     * Adding the same listener twice to one id has no effect, because contains compares with
     * equals.
     */
    public synchronized void addObserver(EventListener listener, int eventType) {
        List<EventListener> listeners = observers.get(eventType);
        if (listeners == null) {
            listeners = new ArrayList<>();
            observers.put(eventType, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added, or from an id that has no list, does nothing.
     * Emptied lists stay in the map.
     */
    public synchronized void removeObserver(EventListener listener, int eventType) {
        List<EventListener> listeners = observers.get(eventType);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    private synchronized List<EventListener> observersOf(int eventType) {
        List<EventListener> listeners = observers.get(eventType);
        return listeners == null ? new ArrayList<EventListener>() : new ArrayList<>(listeners);
    }

    public void postEvent(final int eventType, final Object... args) {
        // Off the main thread the call re-posts itself, so the listeners run later and the caller
        // does not wait. On the main thread the listeners run before postEvent returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    postEvent(eventType, args);
                }
            });
            return;
        }
        for (EventListener listener : observersOf(eventType)) {
            listener.onEvent(eventType, args);
        }
    }

    public void postEventAsync(final int eventType, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : observersOf(eventType)) {
                    listener.onSongChanged(args);
                }
            }
        });
    }
}
