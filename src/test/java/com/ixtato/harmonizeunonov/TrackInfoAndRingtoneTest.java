/*
 * Runs the app's LoadListener statistics fetch, its AssetInfoTask and FileMetadataTask metadata
 * readers, and SetRingtoneService under Robolectric, in the way the screens use them. Each result
 * or error is appended to the shared results list, and the tests read that list by index. The
 * order is fixed because AsyncTask work runs inline and TestSupport.idle() drains the looper
 * before any assertion. The page the listener fetches is served by TestSupport.serve under
 * /7.html, and metadata comes from values seeded into ShadowMediaMetadataRetriever. The ringtone
 * tests check the broadcast actions the service sends and the byte count behind each new default
 * sound URI.
 */
package com.ixtato.harmonizeunonov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track-info tasks and the ringtone service, run as the screens run them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {

    /**
     * Stream URL handed to every fetch; it also begins each error string that the callback
     * records.
     */
    private static final String LIVE = "http://localhost:18080/live";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared across one test's calls, so test assertions depend on results arriving in call order.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Background work runs on the calling thread, so two tasks started one after the other
        // deliver their results in that same order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Records a PlaylistResult as the object itself and an error as "url code", so a single list
     * can show both kinds interleaved.
     */
    private final LoadListener.ResultCallback callback = new LoadListener.ResultCallback() {
        @Override
        public void onResult(PlaylistResult result) {
            results.add(result);
        }

        @Override
        public void onError(String sourceUrl, int errorNumber) {
            results.add(sourceUrl + " " + errorNumber);
        }
    };

    /**
     * Draining the looper after execute makes sure the callback has already run when this returns.
     */
    private void fetchStatistics() {
        new LoadListener(callback).execute(LIVE);
        TestSupport.idle();
    }

    @Test
    public void statisticsComeFromTheStreamServersPage() throws Exception {
        // The assertions map the first six numbers to current, status, peak, max, unique and
        // bitrate, and keep the rest, "Artist - Song, live", as the title with its own comma.
        HttpServer server = TestSupport.serve("/7.html", "text/html",
                "<html><body>5,1,9,100,4,128,Artist - Song, live</body></html>".getBytes(StandardCharsets.UTF_8));
        try {
            fetchStatistics();
        } finally {
            // Stopped in finally so a failing fetch does not leave the server running for the next
            // fetch or test.
            server.stop(0);
        }
        PlaylistResult result = (PlaylistResult) results.get(0);
        assertEquals(5, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(9, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void aBadPageOrNoAnswerEndsInTheErrorAndTheEmptyResult() throws Exception {
        HttpServer server = TestSupport.serve("/7.html", "text/html", "<html>Not here</html>".getBytes(StandardCharsets.UTF_8));
        try {
            fetchStatistics();
        } finally {
            server.stop(0);
        }
        // The second fetch runs after the server is stopped, so it gets no answer and reports -1,
        // where the page without the list gave -3.
        fetchStatistics();
        assertEquals(LIVE + " -3", results.get(0));
        // Each error is followed by the one shared empty result; assertSame shows it is that very
        // instance.
        assertSame(PlaylistResult.empty(), results.get(1));
        assertEquals(LIVE + " -1", results.get(2));
        assertSame(PlaylistResult.empty(), results.get(3));
    }

    @Test
    public void metadataIsReadFromAnAssetAndFromAFile() throws Exception {
        // The shadow keys metadata by data source, so the descriptor is mapped to "asset@" plus
        // its offset, and the source built from the same offset then matches what the task hands
        // the retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = context.getAssets().openFd("Audio612097/chime.wav");
        DataSource asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The file is never written; the shadow answers for the path string alone.
        String path = new File(context.getFilesDir(), "song.wav").getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");

        new AssetInfoTask(info -> results.add(info)).execute(fd);
        new FileMetadataTask(info -> results.add(info)).execute(path);
        TestSupport.idle();

        TrackInfo fromAsset = (TrackInfo) results.get(0);
        assertEquals("Bell Ringers", fromAsset.artist);
        assertEquals("Chimes", fromAsset.album);
        assertEquals("1999", fromAsset.year);
        TrackInfo fromFile = (TrackInfo) results.get(1);
        assertEquals("Singer", fromFile.artist);
        // A key that was not seeded shows up as an empty string in TrackInfo, not null.
        assertEquals("", fromFile.album);
    }

    /**
     * Listens for both result actions before the service runs. It then calls onHandleIntent
     * directly on the created service, so the work has finished and is recorded when this returns.
     */
    private TestSupport.Broadcasts setSound(AudioItem item, String folder, int type) {
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(context,
                "com.ixtato.harmonizeunonov.SetRingtoneService.RINGTONE_SET", "com.ixtato.harmonizeunonov.SetRingtoneService.ERROR");
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.ixtato.harmonizeunonov.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.ixtato.harmonizeunonov.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.ixtato.harmonizeunonov.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        return broadcasts;
    }

    /** Bytes of the sound that is now the default of the type. */
    private int copied(int type) throws Exception {
        // Reads back every byte at the URI that is now the default for the type.
        try (java.io.InputStream in = context.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(context, type))) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void aTrackBecomesRingtoneNotificationOrAlarmSound() throws Exception {
        AudioItem asset = new AudioItem("chime.wav", "Chime", "", AudioItem.Type.ASSET);
        assertEquals("[RINGTONE_SET]", setSound(asset, "Audio612097", RingtoneManager.TYPE_RINGTONE).actions().toString());
        // 8044 is the size of the bundled chime.wav, so a match shows the whole asset reached the
        // ringtone default.
        assertEquals(8044, copied(RingtoneManager.TYPE_RINGTONE));

        File file = new File(context.getFilesDir(), "ding.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // With 100 zero bytes, the later counts of 100 show the full file became the
            // notification and alarm sounds.
            out.write(new byte[100]);
        }
        AudioItem local = new AudioItem(file.getAbsolutePath(), "Ding", "", AudioItem.Type.FILE);
        assertEquals("[RINGTONE_SET]", setSound(local, "", RingtoneManager.TYPE_NOTIFICATION).actions().toString());
        assertEquals(100, copied(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("[RINGTONE_SET]", setSound(local, "", RingtoneManager.TYPE_ALARM).actions().toString());
        assertEquals(100, copied(RingtoneManager.TYPE_ALARM));

        // The path points at a file that was never created, so the service broadcasts ERROR with
        // this message instead of RINGTONE_SET.
        AudioItem missing = new AudioItem(new File(context.getFilesDir(), "none.wav").getAbsolutePath(), "None", "", AudioItem.Type.FILE);
        TestSupport.Broadcasts error = setSound(missing, "", RingtoneManager.TYPE_ALARM);
        assertEquals("Unable to set the sound",
                error.last("ERROR").getStringExtra("com.ixtato.harmonizeunonov.SetRingtoneService.ERROR_MESSAGE"));
    }
}
