package com.ixtato.harmonizeunonov;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the audio cache map registered under a file name (AudioCacheService.getCache) to that
 * file in the app's files, then broadcasts SAVED or ERROR with the file name. Started as a
 * foreground service, it shows the cache's notification while it writes.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled, so the service is in the
        // foreground while it writes. The updater uses the same notification id.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
        // This stays ERROR when no map is registered under the name or the write fails. Receivers
        // get FILENAME either way.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            // MODE_PRIVATE replaces the whole file, so the map is always written in full.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.ixtato.harmonizeunonov.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixtato.harmonizeunonov.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
