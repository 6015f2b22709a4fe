/*
 * Robolectric tests of downloads through AudioCacheService against a local HTTP server started for
 * each test on a free port. The server answers every path with that path as the body, so each
 * downloaded file can be checked byte for byte. Paths ending in missing.mp3 get 404, and .html
 * paths are typed text/html. statuses collects, in order, the STATUS_CHANGE states broadcast for
 * one URI.
 */
package com.pritezo.pikatpunaijernih;

import static com.pritezo.pikatpunaijernih.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Host host = new Host();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is the request path, for example /job/first.mp3, which is later compared
            // with the downloaded file.
            byte[] body = path.getBytes();
            int code = path.endsWith("missing.mp3") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 still carries a body, but the downloader answers ERROR from the code without
            // reading it.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void twoDownloadsLandInTheCacheAndTheMapIsSaved() throws Exception {
        // The new file name has no saved file yet, so selecting it gives ERROR, and the downloads
        // then go into that map.
        host.api.selectFile("downloads", false);
        host.await("ERROR");
        String first = base + "/job/first.mp3", second = base + "/job/second.mp3";
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // One download is queued through the API and one is started as a DOWNLOAD intent with
        // autoplay. The service then runs in the foreground.
        assertTrue(host.api.enqueueDownload(second));
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(Host.ACTION + "DOWNLOAD")
            .putExtra(EXTRA + "FROM_URI", first).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        assertNotNull(shadowOf(host.service).getLastForegroundNotification());

        List<Intent> downloaded = host.await(2, "DOWNLOADED");
        // Once both are done, the foreground is stopped and no notification is left.
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(2, host.await(2, "DOWNLOADING").size());
        for (Intent intent : downloaded) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
            // Each file holds the server's body, which is its own path after base.
            assertArrayEquals(uri.substring(base.length()).getBytes(), Files.readAllBytes(file.toPath()));
            assertEquals(file.getPath(), host.api.getPath(uri));
            assertTrue(host.api.isCached(uri));
            // Each URI goes through QUEUED, DOWNLOADING and DOWNLOADED, in that order.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        }
        // The autoplay PendingIntent was sent, seen as the first broadcast the app sent.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("downloads", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The selected map is saved, and the file on disk has first cached.
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("downloads")).isCached(first));
    }

    @Test
    public void aDownloadEndingAfterAnotherFileWasSelectedIsSavedInItsOwnFile() throws Exception {
        // The download is queued while before is selected, and after is selected before it ends.
        // The result is expected in before's file on disk, while the newly selected map does not
        // show it.
        host.api.selectFile("before", false);
        String uri = base + "/updater/song.mp3";
        assertTrue(host.api.enqueueDownload(uri));
        host.api.selectFile("after", false);
        assertEquals(uri, host.await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("before")).isCached(uri));
        assertFalse(host.api.isCached(uri));
    }

    @Test
    public void aCacheHitOrARefusalReleasesTheForeground() throws IOException {
        String uri = base + "/hit/song.mp3";
        File file = new File(host.api.getPath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // A file at the path plus the downloaded flag makes enqueueDownload answer
        // ALREADY_IN_CACHE with FROM_URI and TO_PATH, and release the foreground.
        host.api.setItemFlag(uri, true);
        assertTrue(host.api.enqueueDownload(uri));
        Intent hit = host.await("ALREADY_IN_CACHE");
        assertEquals(uri, hit.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), hit.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications()).size());

        // An empty URI is refused with false, and the foreground is still released with no
        // notification left.
        assertFalse(host.api.enqueueDownload(""));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorLeavesNoFile() {
        // The .html answer is refused by its type and missing.mp3 by its 404. Each error names its
        // URI in FILE, in request order, sets the item to ERROR and leaves no file.
        String[] uris = {base + "/refused/page.html", base + "/refused/missing.mp3"};
        for (String uri : uris) assertTrue(host.api.enqueueDownload(uri));
        List<Intent> errors = host.await(2, "ERROR");
        for (int i = 0; i < 2; i++) {
            assertEquals(uris[i], errors.get(i).getStringExtra(EXTRA + "FILE"));
            assertNotNull(errors.get(i).getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, host.api.getItem(uris[i]).state);
            assertFalse(new File(host.api.getPath(uris[i])).exists());
        }
        // The HTTP error message contains the status code.
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }
}
