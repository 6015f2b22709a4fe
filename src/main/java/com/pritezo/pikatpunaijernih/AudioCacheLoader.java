/*
 * Loads one saved cache map on the IntentService worker thread and reports the outcome by local
 * broadcast. The FILENAME extra names a file in app storage. A readable file is parsed by
 * AudioCacheMap.read and handed to AudioCacheService.registerMap before any answer is sent. The
 * MERGE_AND_DELETE flag is only passed through, with false when it is absent, for whoever receives
 * the answer.
 */
package com.pritezo.pikatpunaijernih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the file FILENAME of app storage into a new map, registered under that name: LOADED,
 * FILE_NOT_FOUND, or ERROR for a file that can't be read. Each answer carries MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        // A missing file registers nothing and is reported as FILE_NOT_FOUND.
        if (!file.exists()) result = "FILE_NOT_FOUND";
        else try {
            AudioCacheService.registerMap(fileName, AudioCacheMap.read(file));
        }
        catch (Exception e) {
            // Any failure of the read or of the JSON parse registers nothing and answers ERROR.
            // This includes a missing key or an unknown state name.
            result = "ERROR";
        }
        // The action ends in the result word, so a receiver can filter on LOADED, FILE_NOT_FOUND
        // or ERROR.
        Intent answer = new Intent("com.pritezo.pikatpunaijernih.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.pritezo.pikatpunaijernih.extra.FILENAME", fileName);
        answer.putExtra("com.pritezo.pikatpunaijernih.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.pritezo.pikatpunaijernih.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
