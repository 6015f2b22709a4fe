/*
 * Saves a registered cache map to its file in app storage as a foreground service, then reports by
 * local broadcast. The map is looked up with AudioCacheService.getMap when the intent is handled,
 * so the file gets the map's content at that moment, not at the moment the save was asked for. A
 * name with no registered map writes nothing and answers CANCELLED.
 */
package com.pritezo.pikatpunaijernih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to that file in app storage: SAVED, CANCELLED when no
 * map is registered, or ERROR. Started with startForegroundService, so it is in the foreground
 * while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued for the worker, so
        // the foreground begins promptly as startForegroundService requires. The notification uses
        // the audio_cache channel.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.ic_menu_save).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        if (map == null) result = "CANCELLED";
        else try {
            map.write(getFileStreamPath(fileName));
        }
        catch (Exception e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.pritezo.pikatpunaijernih.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.pritezo.pikatpunaijernih.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        // Leaves the foreground and removes the notification after every intent, even when more
        // intents are queued. The next start calls startForeground again.
        stopForeground(true);
    }
}
