/*
 * Each request runs on the IntentService worker thread, so cache files load one after another,
 * away from the main thread. The whole file is buffered in memory before parsing, and the outcome
 * becomes the suffix of the broadcast action.
 */
package com.ixtato.harmonizeunonov;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file from the app's files and registers its map under the file's name
 * (AudioCacheService.putCache), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixtato.harmonizeunonov.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // This is reached only after a full read and parse, so a broken file registers
            // nothing.
            AudioCacheService.putCache(filename, AudioCacheMap.fromJson(bytes.toString("UTF-8")));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixtato.harmonizeunonov.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, the file name among them, are copied so receivers can tell which
        // load this is.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
