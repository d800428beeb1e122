/*
 * Runs download requests one at a time on the IntentService worker thread and streams each HTTP
 * response into its target file in 16 KB chunks. It announces each stage through broadcast(). A
 * CANCEL intent is handled in onStartCommand, on the main thread, before it joins the queue, so it
 * is seen even while the worker is busy. It records the URI in a static set that the worker checks
 * before connecting and after every chunk read. Download requests carry no action, which is how
 * onHandleIntent tells them from CANCEL intents.
 */
package com.ixtato.harmonizeunonov;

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
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one URL per intent into a file, one after another, and tells how it goes through
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the request's
 * extras. A CANCEL stops the download of its URL, whether it runs or waits.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.ixtato.harmonizeunonov.FileDownloader.";
    private static final String EXTRA = "com.ixtato.harmonizeunonov.extra.";

    /**
     * Written by onStartCommand and read by onHandleIntent on different threads, so it is a
     * synchronized set. Being static, it outlives any one service instance in the process.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any action are dropped here, CANCEL among them, since onStartCommand
        // already acted on it; only action-less intents are downloads.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // remove both tests for and consumes the cancel, so one CANCEL stops one download of that
        // URL, whether it is still queued or, as in the loop below, already running.
        if (cancelled.remove(from)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before comparing, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException(type);
            }
            // This is -1 when the server sends no length, and receivers get that -1 unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            to.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(from)) {
                        // The stream is closed before the delete so the partial file is not held
                        // open; the later try-with-resources close has no further effect on a
                        // closed FileOutputStream.
                        out.close();
                        to.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Any IOException deletes whatever is at the target path, from a bad URL through a
            // non-200 status or a refused type to a broken read. The receiver gets only the
            // localized message with the URL, not the exception text.
            to.delete();
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.unable_to_download, from)));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast copies all of the request's extras, so a receiver can match it to its
     * request through FROM_URI or TO_PATH.
     */
    private void broadcast(String name, Intent request) {
        Intent broadcast = new Intent(PREFIX + "broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }
}
