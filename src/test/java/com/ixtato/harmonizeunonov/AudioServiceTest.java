/*
 * Drives AudioService through its start actions and direct calls over a three-track asset
 * playlist. Each track lasts 1000 ms, so idling the main looper just past that ends a track. The
 * recorded broadcasts show state, track and text changes, position, and errors. The tests cover
 * play, pause, resume, seek, stop, next, previous, the repeat and shuffle modes, loading a list
 * the service does not hold, and failures of local and remote tracks.
 */
package com.ixtato.harmonizeunonov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** AudioService started and bound as the screens do, on a list of asset tracks of 1 s each. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String B = "com.ixtato.harmonizeunonov.broadcast.";

    private AudioService service;
    private Playlist list;
    private TestSupport.Broadcasts broadcasts;

    /**
     * The same track length applies to every source, which is what getDuration and endTrack rely
     * on.
     */
    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The instance inside the binder is the one the test uses from here on.
        service = (AudioService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("assets", "assets");
        list = expander.expand(
                new String[]{"Audio612097/chime.wav", "Audio612099/bell.wav", "Audio612100/tone.wav"},
                new String[]{"Chime", "Bell", "Tone"}, new String[]{"", "", ""},
                new String[]{"asset", "asset", "asset"}).build();
        service.setPlaylist(list);
        broadcasts = new TestSupport.Broadcasts(service, B + "STATE_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED",
                B + "TRACK_CHANGED", B + "POSITION_CHANGED", B + "ERROR");
    }

    /**
     * A negative track sends no TRACK_INDEX extra, which is how the pause, stop, next and previous
     * calls are made.
     */
    private void send(String action, int track) {
        Intent intent = new Intent("com.ixtato.harmonizeunonov.audio.action." + action, null, service, AudioService.class);
        if (track >= 0) {
            intent.putExtra("com.ixtato.harmonizeunonov.extra.TRACK_INDEX", track);
        }
        service.onStartCommand(intent, 0, 1);
        TestSupport.idle();
    }

    private String lastState() {
        return broadcasts.last("STATE_CHANGED").getStringExtra("com.ixtato.harmonizeunonov.extra.STATE");
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        send("PLAY", 1);
        // Starting a track announces a state change before the track and text change, and a second
        // one once it is playing.
        assertEquals(Arrays.asList("STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED"),
                broadcasts.actions());
        assertEquals("Bell", broadcasts.last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.ixtato.harmonizeunonov.extra.NOW_PLAYING_TEXT"));
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        // Playing the paused index again resumes playback on the same track.
        send("PLAY", 1);
        assertEquals("Playing", lastState());
        assertEquals(1, list.getCurrentIndex());

        service.seekTo(500);
        assertEquals(500, broadcasts.last("POSITION_CHANGED").getIntExtra("com.ixtato.harmonizeunonov.extra.SEEK_POSITION", 0));
        assertEquals(500, service.getPosition());

        // Stop leaves no position, reported as -1, and ends foreground.
        send("STOP", -1);
        assertEquals("Stopped", lastState());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals("Bell", service.getNowPlayingText());
        send("PREVIOUS", -1);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("Playing", lastState());

        // Before the first track the list goes on from the last only with repeat ALL_TRACKS.
        send("PREVIOUS", -1);
        assertEquals(0, list.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PREVIOUS", -1);
        assertEquals("Tone", service.getNowPlayingText());
    }

    private void endTrack() {
        // 1001 ms is one past the track length, so the player's completion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    @Test
    public void aTrackThatEndsIsFollowedAsRepeatSays() {
        // With no repeat, the end of the last track stops playback.
        send("PLAY", 2);
        endTrack();
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK restarts the same index. ALL_TRACKS then goes from the last index, 2, to 0.
        send("PLAY", 2);
        endTrack();
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledPlayGoesThroughEveryTrackOnce() {
        // The modes are set on the list directly and the list is shuffled after play starts. Three
        // endings then visit each index once. With ALL_TRACKS, the third ending comes back to the
        // starting index 1.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 1);
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(list.getCurrentIndex());
            endTrack();
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void aPlayForAListItDoesNotHoldWaitsForItsManagerToLoadIt() throws Exception {
        // A list is built from the resource arrays under the name prefix and saved to a file. The
        // PLAY request then names it only by id and a PendingIntent for the manager's load.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(service);
        expander.namePrefix = "Audio612097/playlist_1054475_612866_612097";
        Playlist saved = expander.load(service, R.array.Audio612097_track_files, R.array.Audio612097_track_titles,
                R.array.Audio612097_track_descriptions, R.array.Audio612097_track_types).build();
        new Playlist.PlaylistLoader(saved).save(service, "Audio612097_playlist.json");
        TestSupport.Services services = new TestSupport.Services();
        // This instance is put in the running map under AudioService's name.
        services.running.put(AudioService.class.getName(), service);

        Intent play = new Intent("com.ixtato.harmonizeunonov.audio.action.PLAY", null, service, AudioService.class)
                .putExtra("com.ixtato.harmonizeunonov.extra.TRACK_INDEX", 2)
                .putExtra("com.ixtato.harmonizeunonov.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.ixtato.harmonizeunonov.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(service, 1,
                        Audio612097_PlaylistManager.createLoadIntent(service, "Audio612097_playlist.json"), android.app.PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        TestSupport.runStartedServices(services);

        // After the load runs, the service holds the saved list and plays index 2, whose text is
        // "Song".
        assertTrue(service.getPlaylist().isSameList(saved));
        assertEquals("Song", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesTheError() {
        // The asset folder holds no missing.wav, so opening the track fails: an ERROR broadcast
        // names the title and the state ends Stopped.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("broken", "broken");
        service.setPlaylist(expander.expand(new String[]{"missing.wav"}, new String[]{"Missing"},
                new String[]{""}, new String[]{"asset"}).build());
        send("PLAY", 0);
        assertEquals("Unable to play Missing",
                broadcasts.last("ERROR").getStringExtra("com.ixtato.harmonizeunonov.extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aRemoteTrackThatFailsWhilePlayingIsTriedTwiceMoreThenGivesTheError() {
        // The remote track lasts 60 s but fails at 500 ms. Over 10 s of idling it is started three
        // times, once plus two retries, before the ERROR and Stopped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        service.setPlaylist(new Playlist.PlaylistExpander("remote", "remote").expand(new String[]{"http://localhost:18080/song.wav"},
                new String[]{"Song"}, new String[]{""}, new String[]{"remote"}).build());
        send("PLAY", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, java.util.Collections.frequency(broadcasts.actions(), "TRACK_CHANGED"));
        assertEquals("Unable to play Song",
                broadcasts.last("ERROR").getStringExtra("com.ixtato.harmonizeunonov.extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }
}
