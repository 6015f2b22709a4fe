/*
 * Records a finished download in a cache map and writes that map back to its file, as a foreground
 * service. A registered map is preferred, so a map in memory is changed in place and its status
 * listener hears DOWNLOADED. When none is registered, the saved file is read into a fresh map,
 * changed and rewritten, so a file whose map is no longer in memory still gets the item. A name
 * with neither a registered map nor a file answers CANCELLED.
 */
package com.pritezo.pikatpunaijernih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks the item KEY downloaded in the map of the file AUDIO_CACHE_FILENAME (the
 * one registered under that name, or else the one saved in it) and writes that map to the file.
 * Answers SAVED, CANCELLED when there is no such map, or ERROR, each with the start intent's
 * extras. Started with startForegroundService, so it is in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.ic_menu_save).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions do nothing, but they still leave the foreground below.
        if ("com.pritezo.pikatpunaijernih.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.KEY");
            String result = "SAVED";
            try {
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                File file = getFileStreamPath(fileName);
                // The file is read only when nothing is registered and it exists. A read failure
                // goes to ERROR without writing.
                if (map == null && file.exists()) map = AudioCacheMap.read(file);
                if (map == null) result = "CANCELLED";
                else {
                    // downloaded is set before the state, so a status listener told DOWNLOADED
                    // already sees isCached as true.
                    map.setDownloaded(key, true);
                    map.setState(key, CacheItem.CacheState.DOWNLOADED);
                    // The file is rewritten whole from the map, including every other item.
                    map.write(file);
                }
            }
            catch (Exception e) {
                result = "ERROR";
            }
            Intent answer = new Intent("com.pritezo.pikatpunaijernih.AudioCacheUpdater.broadcast." + result);
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            // Every start extra is copied, so KEY and AUDIO_CACHE_FILENAME come back to the
            // receiver.
            answer.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        }
        stopForeground(true);
    }
}
