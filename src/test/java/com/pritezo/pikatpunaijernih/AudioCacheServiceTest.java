/*
 * Robolectric tests of AudioCacheService through Host. They cover the notification channel and
 * binder, the item calls of AudioCacheApi, the SET_ITEM command, and deleting a cached file,
 * including a delete that fails. JUnit builds a new instance, and so a new Host, for each test.
 */
package com.pritezo.pikatpunaijernih;

import static com.pritezo.pikatpunaijernih.Host.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Host host = new Host();

    @Test
    public void startCreatesTheChannelAndBindingGivesTheService() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // The binder hands back the service instance itself, so api and service are the same
        // object.
        assertSame(host.service, host.api);
    }

    @Test
    public void itemsAnswerWhatWasSet() {
        String uri = "http://127.0.0.1/items/song.mp3";
        // setStatus broadcasts a STATUS_CHANGE that names the URI in FILE and the state name in
        // STATUS.
        host.api.setStatus(uri, CacheItem.CacheState.QUEUED);
        Intent change = host.await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
        host.api.setProgress(uri, 40);
        // setItemFlag(true) marks the item downloaded, which isCached reads, while the state stays
        // QUEUED.
        host.api.setItemFlag(uri, true);
        CacheItem item = host.api.getItem(uri);
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
        assertEquals(40, item.progress);
        assertTrue(item.downloaded);
        assertTrue(host.api.isCached(uri) && host.api.isLoaded(uri));
        // The cached path ends in the URI's last segment, song.mp3.
        assertTrue(host.api.getPath(uri).endsWith(File.separator + "song.mp3"));

        String unknown = "http://127.0.0.1/items/other.mp3";
        // An unknown URI gives a blank READY item and is not added, so isLoaded stays false.
        CacheItem empty = host.api.getItem(unknown);
        assertEquals(CacheItem.CacheState.READY, empty.state);
        assertFalse(empty.downloaded || host.api.isCached(unknown) || host.api.isLoaded(unknown));
    }

    @Test
    public void setItemSetsTheStatusItNames() {
        String uri = "http://127.0.0.1/set/song.mp3";
        // SET_ITEM without STATUS changes nothing: once the command has run, the URI is still not
        // loaded.
        host.command("SET_ITEM", "FROM_URI", uri);
        host.step();
        assertFalse(host.api.isLoaded(uri));
        // With STATUS ERROR, the named state is set and broadcast.
        host.command("SET_ITEM", "FROM_URI", uri, "STATUS", "ERROR");
        assertEquals("ERROR", host.await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(CacheItem.CacheState.ERROR, host.api.getItem(uri).state);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        String uri = "http://127.0.0.1/delete/song.mp3";
        // With no downloaded item for the URI, deleteFile returns false.
        assertFalse(host.api.deleteFile(uri));
        File file = new File(host.api.getPath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        host.api.setItemFlag(uri, true);
        // The file exists and the item is marked downloaded before DELETE. The DELETED answer
        // carries FROM_URI and TO_PATH, and afterward neither the file nor the cached flag
        // remains.
        host.command("DELETE", "FROM_URI", uri);
        Intent deleted = host.await("DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists() || host.api.isCached(uri));
    }

    @Test
    public void aFileThatCannotBeDeletedGivesAnError() throws IOException {
        // The URI's file path is made a folder that holds a file, so File.delete fails on it.
        String uri = "http://127.0.0.1/undeletable/folder";
        File folder = new File(host.api.getPath(uri));
        folder.mkdirs();
        new FileOutputStream(new File(folder, "inside")).close();
        host.api.setItemFlag(uri, true);
        // deleteFile returns true once the delete has started, even though it fails later. The
        // failure arrives as an ERROR with the unable_to_delete_file message, and the item stays
        // cached.
        assertTrue(host.api.deleteFile(uri));
        Intent error = host.await("ERROR");
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
            error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.api.isCached(uri));
    }
}
