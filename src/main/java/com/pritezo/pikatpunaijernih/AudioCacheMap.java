/*
 * Holds the cache state of audio URIs in memory, one CacheItem per URI, and turns it into and out
 * of a JSON file. The setters create an item on first use, so any URI they touch becomes loaded.
 * The readers never create items, and they hand out a fresh blank item for an unknown URI. The
 * item table is guarded by the map's own monitor, and merge also locks the other map while it
 * copies. Audio paths are built under external storage in the AudioCache folder, named by
 * AudioCacheService.getFileName.
 */
package com.pritezo.pikatpunaijernih;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The items of one cache file, by URI. It is read from and written to that file as one JSON
 * object, by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onMapDelete(String from, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new HashMap<>();
    MapDeleteListener deleteListener;
    /**
     * Read once into a local in setState, so the null check and the call both use the same value
     * even if the field is changed between them.
     */
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item of the URI, added when the map lacks it. */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Tells the status listener, when set, of a state that changes. */
    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        // The listener hears only real changes: setting QUEUED twice reports once. New items start
        // READY, so setting READY on an unknown URI adds the item without any report.
        if (item.state != state) {
            item.state = state;
            AudioCacheApi.StatusListener listener = statusListener;
            // The listener is called on the caller's thread, outside the map's lock.
            if (listener != null) listener.onStatusChanged(uri, state);
        }
    }

    /**
     * Like the other setters, this adds the item when it is missing, so isLoaded becomes true for
     * that URI.
     */
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public void setPendingPath(String uri, String path) {
        item(uri).pendingPath = path;
    }

    /**
     * True for any URI that has an item, whatever its state. The blank item from getCacheItem is
     * never stored, so it does not count.
     */
    public synchronized boolean isLoaded(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    /**
     * For an unknown URI this returns a new blank item (READY, progress 0, not downloaded) that is
     * not added to the map, so changes made to it are lost.
     */
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The folder of the cached audio, under external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public String getFilePath(String uri) {
        // The file name comes from AudioCacheService.getFileName, so two URIs that get the same
        // name there share one file.
        return getDirectory() + File.separator + AudioCacheService.getFileName(uri);
    }

    /** Where the file of the URI stands while it downloads. */
    public String generateTempPath(String uri) {
        // If the cached file is .../song.mp3, the download goes to .../song.mp3.part.
        return getFilePath(uri) + ".part";
    }

    /** The other map's items come in, as copies, replacing those of the same URI. */
    public void merge(AudioCacheMap other) {
        // Locks the other map while walking its items, and this map only through item() per URI.
        // Fields are copied one by one into this map's own item, so later changes to other don't
        // show here. Items with no match in other stay unchanged. The state is assigned directly,
        // so the status listener is not told.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = item(entry.getKey());
                item.state = from.state;
                item.progress = from.progress;
                item.downloaded = from.downloaded;
                item.pendingPath = from.pendingPath;
            }
        }
    }

    /**
     * Each JSON key is a URI mapping to an object with state, progress, downloaded and an optional
     * pendingPath. A missing required key or an unknown state name throws, so a partly valid file
     * yields no map. The new map has no listeners.
     */
    public static AudioCacheMap read(File file) throws IOException, JSONException {
        // The buffer is sized to the file's length at the time of the call.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject value = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            item.state = CacheItem.CacheState.valueOf(value.getString("state"));
            item.progress = value.getInt("progress");
            item.downloaded = value.getBoolean("downloaded");
            // A missing pendingPath reads back as null.
            item.pendingPath = value.optString("pendingPath", null);
        }
        return map;
    }

    /**
     * Holds the map's lock while building the JSON and writing it, so the setters wait for the
     * file to be written before they can look up an item.
     */
    public synchronized void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                .put("state", item.state.name())
                .put("progress", item.progress)
                .put("downloaded", item.downloaded)
                .put("pendingPath", item.pendingPath));
        }
        // The file is truncated and rewritten whole. A path that is a folder throws here.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
