/*
 * Runs one download per start request on the IntentService worker thread: it streams the response
 * at FROM_URI into the file at TO_PATH and reports each stage as a local broadcast. A cancel
 * request for a URI is recorded by onStartCommand on the main thread in the shared concurrent set.
 * The worker then sees it either before a queued download begins or between chunks of a running
 * one. A partly written file is deleted on cancel or error.
 */
package com.brameno.btskaraokealbum;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and tells AudioCacheService how it goes
 * through local broadcasts that hand back the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.brameno.btskaraokealbum.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.brameno.btskaraokealbum.extra.FROM_URI";

    /** URIs to stop. CANCEL is noted on arrival, so it reaches a download the worker is running. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each request arrives, before it is queued, which is what lets a
     * cancel overtake the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(FROM_URI);
        if (CANCEL.equals(intent.getAction())) {
            // Reached after the download it was meant for has ended, or when there was none.
            cancelled.remove(fromUri);
            return;
        }
        // A cancel noted earlier for this URI stops the request before any connection opens;
        // remove both tests and clears the mark, so a later request for the URI still runs.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File file = new File(intent.getStringExtra("com.brameno.btskaraokealbum.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.brameno.btskaraokealbum.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 200-299 is a failure: 404 / 100 is 4, so it goes to the ERROR
            // broadcast with the status in its message.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // Keeps only the media type, lower-cased, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing type becomes "null" through String.valueOf.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brameno.btskaraokealbum.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Not audio: " + type);
            }
            // getContentLength gives -1 when the size is unknown, so step falls to 65536; for
            // 10,000,000 bytes, total / 100 is 100,000, above that floor.
            long total = connection.getContentLength();
            // A progress report for about every percent, or every 64 KB when the size is unknown.
            long step = Math.max(total / 100, 65536);
            long done = 0;
            long nextReport = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each chunk is written, so a cancel takes effect within one 8
                    // KB read.
                    if (cancelled.remove(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // nextReport starts at 0, so the first chunk always reports.
                    if (done >= nextReport) {
                        nextReport = done + step;
                        broadcast(new Intent(intent)
                                .putExtra("com.brameno.btskaraokealbum.extra.PROGRESS_BYTES", done)
                                .putExtra("com.brameno.btskaraokealbum.extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            if (stopped) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // The file is removed on any failure, even one before anything was written, and ERROR
            // carries the exception message.
            file.delete();
            broadcast(new Intent(intent).putExtra("com.brameno.btskaraokealbum.extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Each broadcast copies all extras of the request, so a receiver can tell which URI and path
     * it concerns.
     */
    private void broadcast(Intent request, String event) {
        Intent result = new Intent("com.brameno.btskaraokealbum.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
