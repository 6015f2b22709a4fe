/*
 * Declares what a client bound to AudioCacheService can call: it can start or queue the download
 * of a URI, set an item's state, progress and downloaded flag, delete its cached file, and read an
 * item, its status flags and its file path. A StatusListener is told of each state change.
 */
package com.pritezo.pikatpunaijernih;

import android.app.PendingIntent;

/**
 * The public calls of AudioCacheService, reached by a client through its LocalBinder.
 */
public interface AudioCacheApi {

    /** Told of each item whose state changes. */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean enqueueDownload(String fromUri);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setProgress(String key, int progress);

    /**
     * The tests show that this flag is the item's downloaded flag, which isCached then reports.
     */
    void setItemFlag(String key, boolean set);

    boolean deleteFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isLoaded(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);
}
