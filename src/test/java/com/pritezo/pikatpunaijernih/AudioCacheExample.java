/*
 * Runs the cache service in Robolectric as a manual demo. It downloads the URLs given in the urls
 * system property, waits for one final answer per URL, then prints every broadcast seen and the
 * size of each resulting file.
 */
package com.pritezo.pikatpunaijernih;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The start, with Robolectric as the Android host: creates AudioCacheService with the START
 * intent, sends DOWNLOAD for each URL of the system property "urls" (split on spaces), runs each
 * service that the code starts, and prints every AudioCache broadcast with its extras.
 *
 * mvn test -Dtest=AudioCacheExample -Durls="http://127.0.0.1:8000/a.mp3 http://127.0.0.1:8000/b.mp3"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() {
        Host host = new Host();
        // With no property, the split yields one empty string, so one DOWNLOAD with an empty URI
        // is sent.
        String[] urls = System.getProperty("urls", "").trim().split("\\s+");
        for (String url : urls) host.command("DOWNLOAD", "FROM_URI", url);
        List<Intent> answers = host.await(urls.length, "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR");
        for (Intent intent : host.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            for (String key : intent.getExtras().keySet()) {
                // Expects every extra key to start with Host.EXTRA, whose length is cut off before
                // printing.
                line.append(' ').append(key.substring(Host.EXTRA.length())).append('=').append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        for (Intent intent : answers) {
            // Each answer is looked up by its FROM_URI, so an ERROR answer also prints its path
            // and whether a file is there.
            File file = new File(host.api.getPath(intent.getStringExtra(Host.EXTRA + "FROM_URI")));
            System.out.println(file + (file.exists() ? ": " + file.length() + " bytes" : ": no file"));
        }
    }
}
