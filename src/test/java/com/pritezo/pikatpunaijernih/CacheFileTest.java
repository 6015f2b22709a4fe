/*
 * Robolectric tests of selecting, saving and loading cache files in app storage through
 * AudioCacheService and the loader and saver services. cachedIn reads a file straight from disk,
 * bypassing any registered map, to check what was actually written.
 */
package com.pritezo.pikatpunaijernih;

import static com.pritezo.pikatpunaijernih.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private final Host host = new Host();
    private final String uri = "http://127.0.0.1/files/song.mp3";

    private boolean cachedIn(String fileName) throws Exception {
        return AudioCacheMap.read(host.app.getFileStreamPath(fileName)).isCached(uri);
    }

    @Test
    public void aSelectedFileIsSavedAndLoaded() throws Exception {
        // Selecting a file that does not exist yet is answered with ERROR here, which the test
        // awaits before going on.
        host.api.selectFile("files-a", false);
        host.await("ERROR");
        host.api.setItemFlag(uri, true);
        host.api.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE with no FILENAME saves the selected file, files-a.
        host.command("SAVE_CACHE");
        assertEquals("files-a", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cachedIn("files-a"));
        // With ONLY_IF_CHANGED and nothing changed since the last save, no saver service is
        // started.
        host.service.onStartCommand(new Intent(Host.ACTION + "SAVE_CACHE")
            .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(host.app).getNextStartedService());
        host.command("SAVE_CACHE", "FILENAME", "files-b");
        // The awaited list holds both SAVED answers, and the second is files-b's.
        assertEquals("files-b", host.await(2, "SAVED").get(1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cachedIn("files-b"));

        // Once files-a is unregistered, selecting it loads it from disk: isCached stays false
        // until LOADED arrives, and then the item comes back DOWNLOADED.
        AudioCacheService.registerMap("files-a", null);
        host.api.selectFile("files-a", false);
        assertFalse(host.api.isCached(uri));
        assertEquals("files-a", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.api.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.api.getItem(uri).state);

        // LOAD_CACHE without a name reloads the selected file, files-a.
        host.command("LOAD_CACHE");
        assertEquals("files-a", host.await(2, "LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.api.isCached(uri));
        // A missing file gives the second ERROR. Loading files-b then makes it the current file.
        host.command("LOAD_CACHE", "FILENAME", "files-missing");
        host.await(2, "ERROR");
        host.command("LOAD_CACHE", "FILENAME", "files-b");
        assertEquals("files-b", host.await(3, "LOADED").get(2).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("files-b", host.service.currentFileName);
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFile() throws Exception {
        // merge-current is selected and holds current, while merge-other is written straight to
        // disk with uri downloaded.
        host.api.selectFile("merge-current", false);
        host.await("ERROR");
        String current = "http://127.0.0.1/files/current.mp3";
        host.api.setItemFlag(current, true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded(uri, true);
        File file = host.app.getFileStreamPath("merge-other");
        other.write(file);
        // Started by hand with MERGE_AND_DELETE. Afterward both URIs are cached, merge-other's
        // file is deleted and reported as not found, and no map stays registered under its name.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
            .putExtra(EXTRA + "FILENAME", "merge-other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("merge-other", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.api.isCached(uri) && host.api.isCached(current));
        // The file disappears some time after LOADED, so the test polls until it is gone.
        host.until(() -> !file.exists(), "the merged file deleted");
        assertTrue(AudioCacheService.wasNotFound(host.app, "merge-other"));
        assertNull(AudioCacheService.getMap("merge-other"));
    }

    @Test
    public void whatCannotBeSavedOrLoadedGivesNoMap() throws Exception {
        // By the time the saver runs, no-map has no registered map, so it answers CANCELLED.
        host.api.saveCache("no-map");
        AudioCacheService.registerMap("no-map", null);
        assertEquals("no-map", host.await("CANCELLED").getStringExtra(EXTRA + "FILENAME"));

        // A folder at the file's path makes the write throw, which is answered with ERROR.
        host.app.getFileStreamPath("a-folder").mkdirs();
        host.command("SAVE_CACHE", "FILENAME", "a-folder");
        host.await("ERROR");

        // Text that is not JSON makes the load answer ERROR and leaves no map registered.
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("broken"))) {
            out.write("not a map".getBytes());
        }
        host.command("LOAD_CACHE", "FILENAME", "broken");
        host.await(2, "ERROR");
        assertNull(AudioCacheService.getMap("broken"));
    }
}
