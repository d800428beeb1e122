/*
 * Exercises AudioCacheService through its start intents, its binder and a few direct calls,
 * against a local HTTP server on port 18080. The server gives 40000 zero bytes as audio at
 * /song.wav and an HTML page at /page.wav. Broadcasts under the cache prefix are recorded, so each
 * test can check both the service's item state and what it announced. The tests cover downloading
 * with progress and autoplay, errors, cancel, delete, overwrite, and saving, reloading and merging
 * the cache file.
 */
package com.ixtato.harmonizeunonov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** AudioCacheService driven through its intents and binder, as a screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String SONG = "http://localhost:18080/song.wav";
    /**
     * The broadcast action prefix; the recorder below is given the seven actions built on it.
     */
    private static final String B = "com.ixtato.harmonizeunonov.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixtato.harmonizeunonov.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService service;
    private TestSupport.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inline, so cache work started by the service finishes before the test
        // goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TestSupport.serve("/song.wav", "audio/wav", new byte[40000]);
        TestSupport.add(server, "/page.wav", "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        service = bind();
        // Every test keeps its cache in this file; the reload tests select it again on a fresh
        // instance.
        service.selectFile("audio_cache.dat");
        TestSupport.runStartedServices();
        broadcasts = new TestSupport.Broadcasts(context, B + "DOWNLOADING", B + "DOWNLOADED", B + "ALREADY_IN_CACHE",
                B + "ERROR", B + "DELETED", B + "SAVED", B + "LOADED");
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port for the next test's server.
        server.stop(0);
    }

    /**
     * The created service is held in a local variable while its binder's weak reference is read,
     * so get() returns that same instance.
     */
    private static AudioCacheService bind() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        return (AudioCacheService) ((ServiceBinder<?>) created.onBind(new Intent())).serviceRef.get();
    }

    /**
     * Sends one cache action for a URI, with optional extra fields merged in, straight to
     * onStartCommand. It returns the list TestSupport.runStartedServices gives back.
     */
    private List<Intent> start(String action, String uri, Intent extras) throws Exception {
        Intent intent = new Intent("com.ixtato.harmonizeunonov.AudioCache.action." + action, null, context, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        if (extras != null) {
            intent.putExtras(extras);
        }
        service.onStartCommand(intent, 0, 1);
        return TestSupport.runStartedServices();
    }

    @Test
    public void downloadFillsTheCacheShowsProgressAndPlaysThenAnswersAlreadyInCache() throws Exception {
        Intent play = new Intent("com.ixtato.harmonizeunonov.audio.action.PLAY", null, context, AudioService.class);
        Intent extras = new Intent().putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(context, 7, play, PendingIntent.FLAG_IMMUTABLE));
        Intent request = new Intent("com.ixtato.harmonizeunonov.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", SONG).putExtras(extras);
        service.onStartCommand(request, 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Broadcasts are delivered one by one, to see the progress in the notification.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The FileDownloader the service started is built from that same intent and run directly,
        // on the test thread.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onHandleIntent(download);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int progressMax = 0;
        // Main-looper tasks run one at a time, and the download notification's largest progress
        // maximum is kept. It reaches 40000, the size the server sends.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            if (n != null) {
                progressMax = Math.max(progressMax, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }
        List<Intent> others = TestSupport.runStartedServices();

        assertEquals(40000, progressMax);
        assertTrue(broadcasts.actions().containsAll(java.util.Arrays.asList("DOWNLOADING", "DOWNLOADED")));
        CacheItem item = service.getItem(SONG);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.hasFile);
        assertEquals(40000, new File(service.getPath(SONG)).length());
        // The first service intent started after the download is the AUTOPLAY_INTENT's PLAY
        // action.
        assertEquals("com.ixtato.harmonizeunonov.audio.action.PLAY", others.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a downloaded file answers ALREADY_IN_CACHE with the stored path and
        // leaves foreground again.
        start("DOWNLOAD", SONG, null);
        assertEquals(service.getPath(SONG), broadcasts.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPageOrAMissingFileEndsInErrorAndACancelledDownloadInCancelled() throws Exception {
        // The server labels this path text/html, and the download ends in ERROR with a message
        // naming the URI and a FILE extra holding it.
        start("DOWNLOAD", "http://localhost:18080/page.wav", null);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem("http://localhost:18080/page.wav").state);
        assertEquals("Unable to download http://localhost:18080/page.wav",
                broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("http://localhost:18080/page.wav", broadcasts.last("ERROR").getStringExtra(EXTRA + "FILE"));

        // The server has no handler for this path, and the service keeps no file for it.
        start("DOWNLOAD", "http://localhost:18080/gone.wav", null);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem("http://localhost:18080/gone.wav").state);
        assertFalse(new File(service.getPath("http://localhost:18080/gone.wav")).exists());

        // download() returns true and queues the item. Cancelling before the queue runs leaves it
        // CANCELLED with no file.
        assertTrue(service.download(SONG));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(SONG).state);
        service.cancelDownload(SONG);
        TestSupport.runStartedServices();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(SONG).state);
        assertFalse(service.getItem(SONG).hasFile);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        start("DOWNLOAD", SONG, null);
        String path = service.getPath(SONG);

        // Delete sends back the removed path and resets the entry to READY without a file.
        start("DELETE", SONG, null);

        assertFalse(new File(path).exists());
        assertEquals(path, broadcasts.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(SONG).state);
        assertFalse(service.getItem(SONG).hasFile);
    }

    @Test
    public void anOverwritingDownloadTakesANewFileAndTheMapDeletesTheOldOne() throws Exception {
        start("DOWNLOAD", SONG, null);
        String old = service.getPath(SONG);

        // With OVERWRITE the download takes a new path and announces the old one as DELETED. The
        // old file is gone and the new one holds all 40000 bytes.
        start("DOWNLOAD", SONG, new Intent().putExtra(EXTRA + "OVERWRITE", true));

        assertEquals(old, broadcasts.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(old).exists());
        assertNotEquals(old, service.getPath(SONG));
        assertEquals(40000, new File(service.getPath(SONG)).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(SONG).state);
    }

    @Test
    public void aSavedCacheIsLoadedByANewServiceInstance() throws Exception {
        start("DOWNLOAD", SONG, null);
        // Sets a playback position of 1234 ms so that the reload can show that positions survive a
        // save.
        service.setPosition(SONG, 1234);
        start("SAVE_CACHE", null, new Intent().putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        assertEquals("audio_cache.dat", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // putCache with null is called for the file name before a new instance is bound, so the
        // checks below rely on what LOAD_CACHE reads from the file.
        AudioCacheService.putCache("audio_cache.dat", null);
        service = bind();
        service.selectFile("audio_cache.dat");
        start("LOAD_CACHE", null, null);

        assertEquals("audio_cache.dat", broadcasts.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = service.getItem(SONG);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.hasFile);
        assertEquals(1234, item.position);
    }

    @Test
    public void aChangeMadeAfterASaveWasWrittenIsSavedWhenTheServiceEnds() throws Exception {
        service.setState(SONG, CacheItem.CacheState.READY);
        // A SAVE_CACHE start launches an AudioCacheSaver, which is run directly here.
        service.onStartCommand(new Intent("com.ixtato.harmonizeunonov.AudioCache.action.SAVE_CACHE", null, context,
                AudioCacheService.class), 0, 1);
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The sleeps put the ERROR change strictly after the save in time. onDestroy then has to
        // write it, and the reload shows ERROR instead of the saved READY.
        Thread.sleep(5);
        service.setState(SONG, CacheItem.CacheState.ERROR);
        Thread.sleep(5);
        TestSupport.idle();
        assertEquals("audio_cache.dat", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        service.onDestroy();
        TestSupport.runStartedServices();

        AudioCacheService.putCache("audio_cache.dat", null);
        service = bind();
        service.selectFile("audio_cache.dat");
        start("LOAD_CACHE", null, null);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(SONG).state);
    }

    @Test
    public void aScreensCacheFileIsMergedAndDeletedAndAMissingOneRemembered() throws Exception {
        // A separate map with one READY entry is written as JSON into a screen's cache file.
        AudioCacheMap screens = new AudioCacheMap(null);
        screens.putPath("http://localhost:18080/old.wav", "old.wav");
        screens.setState("http://localhost:18080/old.wav", CacheItem.CacheState.READY);
        try (FileOutputStream out = context.openFileOutput("Audio612100_cache.dat", Context.MODE_PRIVATE)) {
            out.write(screens.toJson().getBytes(StandardCharsets.UTF_8));
        }

        // The second name has no file at all.
        service.mergeCache("Audio612100_cache.dat");
        service.mergeCache("Audio612099_cache.dat");
        TestSupport.runStartedServices();

        // The written file's entry is now tracked as READY and the file is deleted. Afterwards,
        // both file names carry the notfound flag in the service's preferences.
        assertTrue(service.isTracked("http://localhost:18080/old.wav"));
        assertEquals(CacheItem.CacheState.READY, service.getItem("http://localhost:18080/old.wav").state);
        assertFalse(context.getFileStreamPath("Audio612100_cache.dat").exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio612100_cache.dat", false));
        assertTrue(context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio612099_cache.dat", false));
    }
}
