/*
 * A Binder that keeps only a weak reference to its MusicService, so holding the binder alone does
 * not keep the service from being collected.
 */
package com.sylator.khmersongpro.manager;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class MusicServiceBinder extends Binder {

    private WeakReference<MusicService> serviceRef;

    public MusicServiceBinder(MusicService musicService) {
        serviceRef = new WeakReference<MusicService>(musicService);
    }
}
