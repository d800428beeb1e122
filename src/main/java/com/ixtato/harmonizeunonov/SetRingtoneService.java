/*
 * Handles one intent at a time on a worker thread. It reads the track, the asset folder and the
 * sound type from extras, registers a new audio entry in the external media store with flags for
 * that type, and copies the track's bytes into it. It then makes that entry the system default for
 * the type. Each run ends in one local broadcast: RINGTONE_SET, or ERROR with a message when an
 * IOException or RuntimeException occurs, including the NullPointerException from a missing track.
 */
package com.ixtato.harmonizeunonov;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track (an asset or a file) the default ringtone, notification or alarm sound: copies it
 * through the media store into the matching public folder and sets it as the default of that type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixtato.harmonizeunonov.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            String name = new File(item.uri).getName();
            String mime = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            // An alarm goes to the alarms folder and a notification to the notifications folder;
            // every other type goes to ringtones. Only the three named types set one IS_ flag to
            // true.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert is turned into an IOException so that it takes the same error path.
            if (uri == null) {
                throw new IOException("Not registered: " + name);
            }
            // An asset is opened relative to the folder unless the folder is null or empty, e.g.
            // folder "sounds" and uri "bell.wav" open "sounds/bell.wav". Any other track is read
            // as a plain file path.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + '/' + item.uri)
                    : new FileInputStream(item.uri);
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // After a failed copy the new media entry is deleted, so no partial sound stays
                // registered, and the exception then goes on to the ERROR broadcast.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound));
        }
        // Every category on an intent must be in a receiver's filter, so only filters that list
        // the default category get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
