/*
 * Looks up the request's cache map, first among the maps AudioCacheService has registered by file
 * name and then in the app's private files, and changes only the entry under KEY. The whole map is
 * then written back as UTF-8 JSON under the same name, replacing the old file. An IOException or
 * JSONException at any step is logged and turns the broadcast into ERROR. Nothing is shared
 * between requests, since each one reads and writes its own map.
 */
package com.ixtato.harmonizeunonov;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Marks a track downloaded in an audio cache file other than the current one (SET_DOWNLOADED:
 * AUDIO_CACHE_FILENAME, KEY, PATH): the file's map, registered or read from disk, gets the
 * track's file and is written back. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The three request extras are this prefix followed by AUDIO_CACHE_FILENAME, KEY or PATH.
     */
    private static final String EXTRA = "com.ixtato.harmonizeunonov.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same notification id and "audio_cache" channel as AudioCacheSaver, so the
        // service runs in the foreground for as long as it lives.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Becomes SAVED only once the file has been written; any exception before that leaves
        // ERROR.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = read(filename);
            }
            // Only the last part of the path is kept, so a PATH of "/a/b/track.mp3" is stored as
            // "track.mp3".
            map.putPath(key, new File(path).getName());
            map.setPresent(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
            }
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.ixtato.harmonizeunonov.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers get back the same file name, key
        // and path they sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the whole file into memory in chunks of 8192 bytes. A file that is not there yields a
     * new AudioCacheMap built from null, so the first update still creates the file. Other read
     * errors are passed on to the caller.
     */
    private AudioCacheMap read(String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
        // Decoded as UTF-8, the same charset that both writers use.
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
    }
}
