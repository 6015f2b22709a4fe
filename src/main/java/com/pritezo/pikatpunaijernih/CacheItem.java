/*
 * One mutable record per cached URI, changed directly by AudioCacheMap and stored field by field
 * in its JSON file.
 */
package com.pritezo.pikatpunaijernih;

/**
 * One cached URI: its state, download progress, downloaded flag and the path it downloads to.
 */
public class CacheItem {

    /**
     * Constants are stored by name() and read back with valueOf, so renaming one makes saved files
     * that use it unreadable.
     */
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public int progress;
    public boolean downloaded;
    public String pendingPath;

    /** A blank item, for a URI that has none. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
