/*
 * Extends Robolectric's DownloadManager shadow. enqueue lets the parent register the request, then
 * resets its total size to -1. query wraps the parent's cursor so that getInt on any column except
 * status reads the value as a long and narrows it to an int.
 */
package com.sylator.khmersongpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The device's part of DownloadManager that Robolectric's shadow lacks: a new download reports its
 * total size as unknown (-1) until the transfer knows it, and the size columns read as ints too.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        shadowOf(request).setTotalSize(-1);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                // Status keeps its own int read; a size column holding 2048 reads as 2048 through
                // either getter.
                return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
            }
        };
    }
}
