/*
 * Downloads one URI per intent into a given path on the IntentService worker thread. It reports
 * each step with a local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED or
 * ERROR. Every answer copies the start extras, so receivers can match replies to requests by
 * FROM_URI and TO_PATH. The response code is checked first, then the content type, and only after
 * both is the output file opened, so a refused answer never creates or truncates it.
 */
package com.pritezo.pikatpunaijernih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches FROM_URI over HTTP(S) into the file TO_PATH, one download at a time off the main thread.
 * Each broadcast carries the start intent's extras; PROGRESS adds the byte counts and ERROR the
 * message. An HTTP error status, or an answer whose type is in UNACCEPTABLE_MIME_TYPES, leaves no
 * file.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.pritezo.pikatpunaijernih.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Sends the request. A failure to connect throws IOException and ends in the catch.
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 404 gives 4
            // and is answered with an ERROR message starting with HTTP 404.
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.pritezo.pikatpunaijernih.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // becomes text/html. The match is exact and case-sensitive. With no type header or no
            // list, the check is skipped.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                sendError(intent, "Unacceptable type " + type);
                return;
            }
            send(answer(intent, "DOWNLOADING"));
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            byte[] buffer = new byte[65536];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Stops when read returns -1 at the end of the stream.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    // One PROGRESS broadcast goes out per read of up to 65536 bytes, so a
                    // 150000-byte body gives at least three, each with the running total.
                    send(answer(intent, "PROGRESS")
                        .putExtra("com.pritezo.pikatpunaijernih.extra.PROGRESS_BYTES", done)
                        .putExtra("com.pritezo.pikatpunaijernih.extra.TOTAL_BYTES", total));
                }
            }
            // Sent only after try-with-resources has closed both streams, so the file is complete
            // when receivers see DOWNLOADED.
            send(answer(intent, "DOWNLOADED"));
        }
        catch (IOException e) {
            // Removes a partial file. If the failure came before the file was opened, this deletes
            // whatever file was already at that path.
            file.delete();
            sendError(intent, e.toString());
        }
        finally {
            // Runs on every path, including the early returns after an error answer.
            if (connection != null) connection.disconnect();
        }
    }

    private Intent answer(Intent start, String what) {
        Intent intent = new Intent("com.pritezo.pikatpunaijernih.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(start);
    }

    private void sendError(Intent start, String message) {
        send(answer(start, "ERROR").putExtra("com.pritezo.pikatpunaijernih.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
