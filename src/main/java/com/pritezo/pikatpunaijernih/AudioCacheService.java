/*
 * Keeps a cache map of audio files keyed by source URI, and hands slow work to other services:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write named map
 * files, and AudioCacheUpdater records a finished download into a map that is not the current one.
 * Those services report back through local broadcasts. Four inner receivers, registered in
 * onCreate, turn those broadcasts into state changes and then rebroadcast them as the service's
 * own AudioCache events. Maps are handed to the other services through a static registry keyed by
 * map file name. A count of active downloads keeps the service in the foreground with a progress
 * notification; when the count reaches zero, a save of the changed map starts.
 */
package com.pritezo.pikatpunaijernih;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide registry from map file name to map, filled by registerMap and read by getMap,
     * so another component given only a name can reach the same map object. It stays null until
     * the first registration and is then a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> maps;

    /**
     * URIs whose download results this service still expects, from download or from a DOWNLOADING
     * report. The set is null rather than empty when nothing is pending; isPending, trackPending
     * and removePendingDownload all handle the null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra listener; statusCallback forwards each state change to it after the local
     * broadcast, and skips it when it is null.
     */
    private AudioCacheApi.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of download requests that hold the foreground. download raises it and
     * onDownloadFinished lowers it, clamping at zero.
     */
    private int activeDownloads;

    /**
     * Name under which cacheMap is registered. Downloads carry it as their map name, so the
     * downloader receiver can tell results for the current map from results for another map.
     */
    String currentFileName = "";
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name sent to AudioCacheLoader whose answer has not arrived yet; empty when no load is in
     * flight. Loader answers for any other name are ignored.
     */
    private String loadingFileName;
    /** Time of the last change to the cache map */
    private long lastChangeTime;
    /** Time of the last successful save of the cache map */
    private long lastSaveTime;

    /** Name of the file currently being saved */
    private String pendingSaveName;
    /**
     * Load that waits for the pending save. Each saver outcome starts loadFile on it and then
     * clears it; loadFile and the LOADED handler also clear it once that name has been loaded.
     */
    private String nextFileName = "";

    /**
     * Adopted maps report deletions here, and each report becomes a DELETED broadcast or an ERROR
     * broadcast with a message. selectFile and loadAndMerge attach it to every map they make
     * current.
     */
    private AudioCacheMap.MapDeleteListener deleteCallback = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onMapDelete(String from, String path, boolean success) {
            if (success) {
                broadcastDeleted(from, path);
            }
            else broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The initial map has no status listener yet; onCreate attaches statusCallback to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Each state change in the current map passes through here. The first step stamps
     * lastChangeTime, which makes hasChangedSinceSave true, so the next saveIfChanged writes the
     * map.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status){
            updateLastChangeTime();
            Intent intent = new Intent();
            intent.setAction("com.pritezo.pikatpunaijernih.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pritezo.pikatpunaijernih.extra.STATUS", status.name());
            intent.putExtra("com.pritezo.pikatpunaijernih.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(fileName, status);
        }
    };

    private void updateLastChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Reads the flag that markNotFound stores under the key "notfound_" plus the name. An empty
     * name returns false without opening the preferences.
     */
    static boolean wasNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) return prefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        int idx = url.lastIndexOf('/');
        if (idx < 0) idx = url.lastIndexOf('\\');
        if (idx >= 0) url = url.substring(idx + 1);
        return url;
    }

    /**
     * A null or empty name does nothing at all. A null map removes the entry, and any other map
     * replaces the existing entry for that name.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (maps == null) maps = new ConcurrentHashMap<>();
            if (map != null) {
                maps.put(fileName, map);
            } else maps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && maps != null) {
            return maps.get(fileName);
        }
        return null;
    }

    /**
     * One builder is built once and reused for the service's life. Callers reset the content text
     * each time, and startForeground and the PROGRESS updates post under the same notification id.
     * The "audio_cache" channel it names is created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void updateLastSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Sets the "notfound_" flag that wasNotFound reads. apply writes to disk in the background,
     * but the in-memory preferences change at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Starts a save of the current map under currentFileName only when a change is newer than the
     * last completed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Compares millisecond stamps. A change at 1000 with a save at 900 gives true. A change and a
     * save stamped in the same millisecond give false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Drops the set once the last URI leaves, so the null state again means nothing pending.
     */
    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    private void trackPending(String url) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already in flight. The
     * map is registered before the intent is sent, because the intent carries only the name and
     * AudioCacheSaver must find the map through the registry. A save under a different name
     * replaces pendingSaveName, and the saver receiver then acts only on results for the newer
     * name.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null &&
            !fileName.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.pritezo.pikatpunaijernih.extra.FILENAME", fileName);
            pendingSaveName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Needs all three strings to be non-empty. The downloader's result extras, such as AUTOPLAY
     * and AUTOPLAY_INTENT, are copied first; the map name, key and path are then written over
     * them.
     */
    private void startUpdater(String fileName, String fromUri, String filePath, Intent intent) {
        if (fileName != null && !fileName.isEmpty() &&
            fromUri != null && !fromUri.isEmpty() &&
            filePath != null && !filePath.isEmpty()) {
            Intent updateIntent = new Intent("com.pritezo.pikatpunaijernih.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) updateIntent.putExtras(intent.getExtras());
            updateIntent.putExtra("com.pritezo.pikatpunaijernih.extra.AUDIO_CACHE_FILENAME", fileName);
            updateIntent.putExtra("com.pritezo.pikatpunaijernih.extra.KEY", fromUri);
            updateIntent.putExtra("com.pritezo.pikatpunaijernih.extra.PATH", filePath);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Releases one download. Example: two downloads raise the count to 2; the first finish leaves
     * 1 and the foreground stays; the second brings it to 0, which saves a changed map and removes
     * the notification. The clamp at zero absorbs any finish that was never counted.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /****************
     * AudioCacheApi *
     ****************/

    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URI that is already pending returns true without raising the count again, so one
        // download never holds the count twice.
        if (isPending(fromUri)) {
            return true;
        }
        // The reused builder may still show the last file's name, so the text is cleared before
        // going foreground.
        Notification notification = getDownloadNotification()
                                    .setContentText("")
                                    .build();
        // Counting and entering the foreground come before the cache and connectivity checks, so
        // each path that starts no download releases the count with onDownloadFinished.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        // A missing map or an empty URI skips both branches and reaches the release at the end,
        // which returns false.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // When the item is cached and its file still exists, it is marked READY, announced as
            // ALREADY_IN_CACHE, and its count released. When it is cached but the file is gone,
            // control falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.pritezo.pikatpunaijernih.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI", fromUri);
                    intent.putExtra("com.pritezo.pikatpunaijernih.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    onDownloadFinished();
                    return true;
                }
            }
            // Offline falls through to the release at the end and returns false, with the item's
            // state unchanged.
            if (ConnectivityUtils.isOnline()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Create the directory that will hold the cached files as needed
                (new File(cacheMap.getDirectory())).mkdirs();
                // A temp path is generated and stored as the item's pending path before the intent
                // is built. TO_PATH carries whatever getFilePath returns after that.
                String tempPath = cacheMap.generateTempPath(fromUri);
                cacheMap.setPendingPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI", fromUri);
                intent.putExtra("com.pritezo.pikatpunaijernih.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.pritezo.pikatpunaijernih.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pritezo.pikatpunaijernih.extra.AUTOPLAY", autoPlay);
                // The map name is read when the download starts; if the current file changes
                // before the result arrives, the downloader receiver sends that result to
                // AudioCacheUpdater for this name.
                intent.putExtra("com.pritezo.pikatpunaijernih.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.pritezo.pikatpunaijernih.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.pritezo.pikatpunaijernih.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // At this point we already checked it is not cached or "overwrite" is true
                intent.putExtra("com.pritezo.pikatpunaijernih.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<>();
                // Reject HTML responses
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.pritezo.pikatpunaijernih.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The URI is marked pending right after the downloader starts, so each result can
                // be matched and release the count exactly once.
                startService(intent);
                trackPending(fromUri);
                return true;
            }
        }
        // Every path that starts no download returns its count here.
        onDownloadFinished();
        return false;
    }

    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setState(fromUri, status);
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    /**
     * Sets or clears the item's downloaded flag through setDownloaded.
     */
    public final void setItemFlag(String key, boolean set) {
        if (cacheMap != null) cacheMap.setDownloaded(key, set);
    }

    /**
     * Returns false with no map, an empty URI, while offline, or for an item that is not cached. A
     * true result can mean a delete has only started: the outcome arrives later in the listener.
     */
    public final boolean deleteFile(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 ||
            !ConnectivityUtils.isOnline()) return false;
        if (cacheMap.isCached(fromUri)) {
            String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // On success the downloaded flag is cleared and the item reset to
                            // READY before DELETED is broadcast. On failure the map is left as it
                            // is and an ERROR message names the path.
                            if (success) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }
                // The file is already gone: just mark it as not downloaded.
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy clears the map, this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isLoaded(String fromUri) {
        return cacheMap != null && cacheMap.isLoaded(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getPath(String fromUri) {
        if (cacheMap != null) return cacheMap.getFilePath(fromUri);
        return "";
    }

    /********************
     * Single api calls *
     *******************/

    final void loadFile(String fileName) {
        // Empty names are ignored. A started load replaces loadingFileName, so an answer for an
        // earlier name is later ignored by the loader receiver.
        if (fileName != null && fileName.length() > 0) {
            // Ignore a request for the file that is already being loaded.
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pritezo.pikatpunaijernih.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // A deferred load for this name is dropped, since it has just been started
                // directly.
                if (fileName.equals(nextFileName)) nextFileName = "";
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    // "Current" is one we use as our main map
    // "Selected" is the map associated with the selected file
    final void selectFile(String fileName, boolean mergeIfChanged) {
        // With no registered map, a fresh empty map becomes current, is registered under the name,
        // and its contents are requested from the loader. When LOADED arrives, selectFile runs
        // again and finds the registered map. If that is a different object from the current one,
        // the current entries are merged into it.
        AudioCacheMap newMap = getMap(fileName);
        if (newMap == null) {
            // The previous map is replaced without merging in this branch.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            registerMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            newMap.deleteListener = deleteCallback;
            newMap.statusListener = statusCallback;
            // The merge direction is into the selected map: the old current map's entries are
            // folded into newMap, which then becomes current.
            if (mergeIfChanged && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = fileName;
    }

    /**
     * Handles a merge-and-delete load. The map registered under fileName absorbs the current map,
     * becomes current and is re-registered under currentFileName. The source file in the app's
     * private files directory is then deleted, flagged not found, and dropped from the registry.
     * Returns false for an empty name, for the current name, or when no map is registered under
     * it.
     */
    private boolean loadAndMerge(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap newMap = getMap(fileName);
            if (newMap != null) {
                newMap.deleteListener = deleteCallback;
                newMap.statusListener = statusCallback;
                if (newMap != cacheMap && cacheMap != null) newMap.merge(cacheMap);
                cacheMap = newMap;
                registerMap(currentFileName, cacheMap);
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is ignored; the name is flagged not found either way.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                        }
                    });
                    task.execute(path);
                }
                // From here on, wasNotFound reports true for this name.
                markNotFound(AudioCacheService.this, fileName);
                if (fileName != null && fileName.length() > 0 && maps != null) {
                    maps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /*********************
     * Internal receiver *
     ********************/

    // This receiver receives results from AudioCacheUpdater instances we start.

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritezo.pikatpunaijernih.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.KEY");
                if (name != null && name.length() > 0) {
                    String path = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.pritezo.pikatpunaijernih.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.pritezo.pikatpunaijernih.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }
                    // A URI stays pending until here only when the current map did not have it
                    // loaded, so the downloader receiver did not release it.
                    if (isPending(name)) {
                        removePendingDownload(name);
                        broadcastDownloaded(name, path);
                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(name, path);
                    }
                }
            }
            else if ("com.pritezo.pikatpunaijernih.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.KEY");
                if (name != null) {
                    if (name.length() > 0 && isPending(name)) {
                        removePendingDownload(name);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.pritezo.pikatpunaijernih.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.KEY");
                if (name != null) {
                    if (name.length() > 0 && isPending(name)) {
                        removePendingDownload(name);
                        onDownloadFinished();
                    }
                }
            }
        }
    }


    /**
     * A null set or a null URI gives false.
     */
    final boolean isPending(String fromUri) {
        if (pendingDownloads != null && fromUri != null) {
            return pendingDownloads.contains(fromUri);
        }
        return false;
    }

    // This receiver receives intents from FileDownloader instances

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mapFileName = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.AUDIO_CACHE_FILENAME");
            boolean isMainMap = (mapFileName != null && mapFileName.equals(currentFileName));
            if ("com.pritezo.pikatpunaijernih.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI");
                // DOWNLOADING also marks the URI pending, so downloads started elsewhere still
                // release a count later. A set ignores repeats.
                if (from != null && from.length() > 0 && (isMainMap || cacheMap.isLoaded(from))) {
                    String path = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.TO_PATH");
                    cacheMap.setState(from, CacheItem.CacheState.DOWNLOADING);
                    trackPending(from);
                    broadcastDownloading(from, path);
                }
            }
            // This check starts a second if-chain, but the actions differ, so only one branch
            // matches any intent.
            if ("com.pritezo.pikatpunaijernih.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isMainMap || cacheMap.isLoaded(from)) {
                        String path = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.TO_PATH");
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setState(from, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.pritezo.pikatpunaijernih.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.pritezo.pikatpunaijernih.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }
                        // A result for the current map is treated as counted. A result for another
                        // map counts only if its URI is pending. Example: a download started under
                        // map "a" finishes while "a" is still current, and the count drops by one.
                        // If the current map had switched to "b" and the URI was never tracked,
                        // the count is left alone.
                        final boolean countedDownload = isMainMap || isPending(from);
                        removePendingDownload(from);
                        broadcastDownloaded(from, path);
                        if (countedDownload) {
                            onDownloadFinished();
                        }
                    }
                    // Reports for another map go to AudioCacheUpdater whether or not the current
                    // map accepted them, so that map also records the download.
                    if (!isMainMap) {
                        String path = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.TO_PATH");
                        startUpdater(mapFileName, from, path, intent);
                    }
                }
            }
            else if ("com.pritezo.pikatpunaijernih.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isMainMap || cacheMap.isLoaded(from))) {
                    // Missing extras default to 0. The longs are cast to int for the bar. Example:
                    // 1048576 of 4194304 bytes shows a quarter-full bar.
                    long downloaded = intent.getLongExtra("com.pritezo.pikatpunaijernih.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.pritezo.pikatpunaijernih.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.TO_PATH");
                    String filename = (path != null ? getFileName(path) : "");
                    Notification notification = getDownloadNotification()
                                                .setContentText(filename)
                                                .setProgress((int) total, (int) downloaded, false)
                                                .build();
                    // The same id as startForeground, so the foreground notification is updated in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.pritezo.pikatpunaijernih.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isMainMap || cacheMap.isLoaded(from))) {
                    cacheMap.setState(from, CacheItem.CacheState.CANCELLED);
                    // As with DOWNLOADED, only a counted download releases the count.
                    if (isMainMap || isPending(from)) {
                        removePendingDownload(from);
                        onDownloadFinished();
                    }
                }
            }
            else if ("com.pritezo.pikatpunaijernih.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isMainMap || cacheMap.isLoaded(from))) {
                    cacheMap.setState(from, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.ERROR_MESSAGE");
                    // Without a message, the generic ERROR broadcast is sent, with an empty FILE
                    // extra.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(from, message);
                    }
                    else broadcastError();
                    if (isMainMap || isPending(from)) {
                        removePendingDownload(from);
                        onDownloadFinished();
                    }
                }
            }
        }
    }


    // This receiver receives intents from AudioCacheLoader instances

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritezo.pikatpunaijernih.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge answers do not look at loadingFileName, so they are applied even while
                    // a plain load is in flight.
                    boolean merge = intent.getBooleanExtra("com.pritezo.pikatpunaijernih.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (loadAndMerge(filename)) {
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load applies only if it answers the load in flight, and then
                        // selects that file. A load that answers after another one was asked for
                        // is ignored here.
                        if (filename.equals(loadingFileName)) {
                            selectFile(filename, true);
                            if (filename.equals(nextFileName)) nextFileName = "";
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.pritezo.pikatpunaijernih.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))  {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.pritezo.pikatpunaijernih.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.pritezo.pikatpunaijernih.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged for wasNotFound; no broadcast is sent.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName))  {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.pritezo.pikatpunaijernih.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.pritezo.pikatpunaijernih.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped without a broadcast.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFileName))  {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each broadcast method below uses LocalBroadcastManager, so the events reach only receivers
     * in this process. DOWNLOADING and DOWNLOADED carry the source URI and the destination path.
     */
    final void broadcastDownloading(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.pritezo.pikatpunaijernih.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.pritezo.pikatpunaijernih.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.pritezo.pikatpunaijernih.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with an empty FILE extra and no message, which sets it apart from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pritezo.pikatpunaijernih.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pritezo.pikatpunaijernih.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the FILENAME extra, as LOADED and SAVED do, and not FILE.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pritezo.pikatpunaijernih.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pritezo.pikatpunaijernih.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // This receiver receives intents from AudioCacheSaver instances

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritezo.pikatpunaijernih.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName))  {
                    // The stamp is the arrival time of the result, so any change stamped before it
                    // counts as saved.
                    updateLastSaveTime();
                    broadcastSaved(filename);
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.pritezo.pikatpunaijernih.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName))  {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.pritezo.pikatpunaijernih.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName))  {
                    broadcastError();
                    pendingSaveName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pritezo.pikatpunaijernih.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritezo.pikatpunaijernih.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*********************
     * Service lifecycle *
     ********************/


    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a LocalBinder built around this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, a notification needs its channel to exist. This one is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The EMPTY shared map is never used as the working map; it is replaced by a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteCallback);
        cacheMap.statusListener = statusCallback;
        // Each receiver is created and registered only while its field is null, so it is never
        // registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritezo.pikatpunaijernih.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        // Start listening to save events
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritezo.pikatpunaijernih.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // No save is in flight at creation.
            pendingSaveName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritezo.pikatpunaijernih.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // No load is in flight at creation.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritezo.pikatpunaijernih.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pritezo.pikatpunaijernih.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*********************
     * Command handlers  *
     ********************/

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        String name;
        if (action.equals("com.pritezo.pikatpunaijernih.AudioCache.action.START")) {
        }
        else if (action.equals("com.pritezo.pikatpunaijernih.AudioCache.action.SAVE_CACHE")) {
            name = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
            // An empty or missing name falls back to the current map's name.
            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.pritezo.pikatpunaijernih.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save.
            if (!onlyIfChanged || hasChangedSinceSave()) saveCache(name);
        }
        else if (action.equals("com.pritezo.pikatpunaijernih.AudioCache.action.LOAD_CACHE")) {
            name = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
            // The given name is used when it is non-empty or when there is no current name;
            // otherwise the current name is used. Example: no name with current "maps" loads
            // "maps"; no name with current "" passes null, which loadFile ignores.
            loadFile((name != null && name.length() != 0 || currentFileName == null || currentFileName.length() <= 0 ) ? name : currentFileName);
        }
        else if (action.equals("com.pritezo.pikatpunaijernih.AudioCache.action.SET_ITEM")) {
            String status = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.STATUS");
            // The status extra must be the name of a CacheState constant; valueOf throws
            // IllegalArgumentException for any other text.
            if (status != null) setStatus(intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI"), CacheItem.CacheState.valueOf(status));
        }
        else if (action.equals("com.pritezo.pikatpunaijernih.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI"),
                intent.getBooleanExtra("com.pritezo.pikatpunaijernih.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.pritezo.pikatpunaijernih.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.pritezo.pikatpunaijernih.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.pritezo.pikatpunaijernih.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI"));
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

}
