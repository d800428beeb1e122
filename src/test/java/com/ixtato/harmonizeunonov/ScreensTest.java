/*
 * Runs each screen, Audio612097 and Audio612100, against the real AudioService and
 * AudioCacheService, each case with its expected title and the asset its first row plays. setUp
 * does five things: it fixes every MediaPlayer duration at 61000 ms, makes AsyncTask work run
 * inline, starts a loopback server with the podcast feed and a /7.html page, binds the services
 * through TestSupport, and builds the activity. Every click or menu pick is followed by run(),
 * which idles the main looper and delivers started-service intents as the system would, so
 * assertions see settled state. The tests cover rows, controls, menu navigation, playback,
 * seeking, caching, next and previous, shuffle and repeat, and the track-info dialog.
 */
package com.ixtato.harmonizeunonov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** Each screen as the app joins it: the real AudioService and cache, a loopback server for remote data. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The third column is the screen title; the fourth is the asset that row 0 plays, used to
        // pick the expected track name.
        return Arrays.asList(new Object[][]{
                {"Audio612097", Audio612097.class, "Live and local", "chime.wav"},
                {"Audio612100", Audio612100.class, "Podcast", "tone.wav"}});
    }

    private final String name;
    private final Class<? extends Activity> screenClass;
    private final String title;
    private final String asset;
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestSupport.Services services = new TestSupport.Services();
    private HttpServer server;
    private AudioService audioService;
    private Activity screen;

    public ScreensTest(String name, Class<? extends Activity> screenClass, String title, String asset) {
        this.name = name;
        this.screenClass = screenClass;
        this.title = title;
        this.asset = asset;
    }

    @Before
    public void setUp() throws Exception {
        // Every source reports 61000 ms, which the player shows as "1:01" in time_total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // Runnable::run makes AsyncTask work finish during the call; one test swaps this to hold
        // the work back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = TestSupport.serve("/feed.xml", "application/rss+xml", TestSupport.FEED.getBytes(StandardCharsets.UTF_8));
        // The track-info test expects "Listeners: 5 (4 unique)" and "Now on air" to be shown from
        // this page body.
        TestSupport.add(server, "/7.html", "text/html", "<html><body>5,1,9,100,4,128,Now on air</body></html>".getBytes(StandardCharsets.UTF_8));
        // The binders are registered before the activity is built, so the bindService calls made
        // during setup find them.
        audioService = TestSupport.bindAppServices(services);
        screen = Robolectric.buildActivity(screenClass).setup().get();
        run();
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 18080 for the next test's setUp.
        server.stop(0);
    }

    private void run() throws Exception {
        TestSupport.runStartedServices(services);
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithItsRowsControlsAndTitleAndItsMenuOpensTheOtherScreens() throws Exception {
        assertEquals(title, screen.getTitle().toString());
        // Audio612097 shows three rows and Audio612100 shows four.
        assertEquals(name.equals("Audio612097") ? 3 : 4, rows().getChildCount());
        assertTrue(visible(R.id.play));
        assertTrue(screen.findViewById(R.id.music_controls) instanceof android.widget.LinearLayout);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        String other = name.equals("Audio612097") ? "Podcast" : "Live and local";
        // A bare MenuBuilder lets the test build and pick options items without a window; the item
        // is matched by its title text.
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        for (int i = 0; i < options.size(); i++) {
            if (other.equals(options.getItem(i).getTitle().toString())) {
                screen.onOptionsItemSelected(options.getItem(i));
            }
        }
        // Each screen's menu must start the other screen's activity.
        assertEquals(name.equals("Audio612097") ? Audio612100.class.getName() : Audio612097.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedRowPlaysAndThePlayerFollows() throws Exception {
        rows().getChildAt(0).performClick();
        run();
        assertTrue(audioService.isPlaying());
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(asset.equals("chime.wav") ? "Chime" : "Tone", text(R.id.track_title));
        // Comes from the 61000 ms duration set in setUp.
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, rows().getChildAt(0).findViewById(R.id.row_state).getVisibility());
        // Only the playing row's state view is visible.
        assertEquals(View.INVISIBLE, rows().getChildAt(1).findViewById(R.id.row_state).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true and 30000 ms stands in for a drag; after idling,
        // both the service position and "0:30" show it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        TestSupport.idle();
        assertEquals(30000, audioService.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void playBeforeAnyRowWasChosenStartsTheList() throws Exception {
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        // With no row chosen, play starts the list at index 0.
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
    }

    /**
     * Picks PLAY in the row menu of the list's remote file (row 2 of either screen), which downloads
     * it and plays it once cached; the network copy cannot be played. Returns the track's URI.
     */
    private String playRemoteRowFromItsMenu() throws Exception {
        // Row 2 is a remote file on both screens: song.wav on Audio612097 and the first feed
        // episode on Audio612100.
        String uri = "http://localhost:18080/" + (name.equals("Audio612097") ? "song.wav" : "ep1.wav");
        // Serves 40000 zero bytes at the file's path so the download into the cache succeeds.
        TestSupport.add(server, uri.substring(uri.lastIndexOf('/')), "audio/wav", new byte[40000]);
        // Opening the URI directly throws, so playback can only succeed from the cached copy,
        // which is what isStreaming being false then confirms.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("no network"));
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(11, 2, 0, "Play"));
        run();
        return uri;
    }

    @Test
    public void aRemoteRowPlayedFromItsMenuIsDownloadedAndPlayedFromItsCachedFile() throws Exception {
        String uri = playRemoteRowFromItsMenu();
        assertTrue(audioService.isPlaying());
        assertFalse(audioService.isStreaming());
        assertEquals(uri, audioService.getCurrentItem().uri);
    }

    @Test
    public void aCachedTrackKeepsWhereItWasPausedOrStoppedAndStartsThereAgain() throws Exception {
        String uri = playRemoteRowFromItsMenu();
        // Twenty seconds of looper time puts the position at 20000 ms or more before the pause.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        click(R.id.pause);
        int left = audioService.getPosition();
        assertTrue(left >= 20000);
        // The pause position is stored in the cache entry keyed by the track's URI.
        assertEquals(left, AudioCacheService.getCache("audio_cache.dat").get(uri).position);
        menu(R.id.stop);
        rows().getChildAt(2).performClick();
        run();
        assertTrue(audioService.isPlaying());
        // After a stop, tapping the row again resumes within 100 ms of the stored position.
        assertEquals(left, audioService.getPosition(), 100);
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        rows().getChildAt(0).performClick();
        run();
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
        menu(R.id.stop);
        assertTrue(audioService.isStopped());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOnlyWhileThisListPlays() throws Exception {
        rows().getChildAt(0).performClick();
        run();
        click(R.id.next);
        // Next moves from the first row to the live stream.
        assertEquals("Local radio", audioService.getNowPlayingText());
        click(R.id.prev);
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());

        Playlist mine = audioService.getPlaylist();
        Playlist other = new Playlist.PlaylistExpander("other", "other").build();
        // With another playlist in the service, next must move only this screen's list, leaving
        // the other list's index at -1.
        audioService.setPlaylist(other);
        click(R.id.next);
        assertEquals(1, mine.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
    }

    private int iconColor(int id) {
        // The filter's hashCode serves only as an equality token to tell the active tint from the
        // inactive one.
        return ((ImageView) screen.findViewById(id)).getColorFilter().hashCode();
    }

    @Test
    public void shuffleAndRepeatAreSavedToldShownAndFollowedByTheService() throws Exception {
        rows().getChildAt(0).performClick();
        run();
        int inactive = iconColor(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        // The mode is saved under "PLAYLIST_MODE" in the AudioActivity preferences.
        assertEquals("SHUFFLE", context.getSharedPreferences("com.ixtato.harmonizeunonov.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertNotEquals(inactive, iconColor(R.id.indicator_shuffle));

        click(R.id.indicator_repeat);
        // Tapping repeat once gives ONE_TRACK; the menu item then sets ALL_TRACKS.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals("ALL_TRACKS", context.getSharedPreferences("com.ixtato.harmonizeunonov.AudioActivity", 0).getString("REPEAT_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
        // Shuffle off returns the icon to its first tint.
        assertEquals(inactive, iconColor(R.id.indicator_shuffle));
    }

    /** Opens the row's context menu and picks its track-info entry. */
    private void trackInfo(int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row builds its own context menu, and item 0 is taken as the track-info entry.
        rows().getChildAt(row).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
    }

    private String infoText(int id) {
        // Dialog 2 is the info dialog; a field that is not VISIBLE reads as null.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStream() throws Exception {
        // Maps each file descriptor to "asset@" plus its offset, so metadata can be keyed on the
        // asset's start offset within the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = context.getAssets().openFd(name + "/" + asset);
        DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        trackInfo(0);
        run();
        assertEquals("Bell Ringers", infoText(R.id.artist_text));
        assertEquals("Chimes", infoText(R.id.album_text));
        assertEquals("1999", infoText(R.id.year_text));
        // An asset has no station data, so the shoutcast field stays hidden.
        assertNull(infoText(R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it builds it.
        shadowOf(screen).getDialogById(2).cancel();
        // Removing the dialog makes the next request build it again, so it is prepared with row
        // 1's data.
        screen.removeDialog(2);
        trackInfo(1);
        run();
        // The live row's title gets the now-playing text from /7.html added after a blank line.
        assertEquals("Local radio\n\nNow on air", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
        assertEquals("The live stream of the local station.", infoText(R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionAndTheProgressCanBeCancelled() throws Exception {
        // Pointing the list at a folder that does not exist makes the asset fail to open, so only
        // the title and description are shown.
        audioService.getPlaylist().folder = "missing";
        trackInfo(0);
        run();
        assertEquals(asset.equals("chime.wav") ? "Chime" : "Tone", infoText(R.id.title_text));
        assertNull(infoText(R.id.artist_text));
        assertTrue(infoText(R.id.description_text).startsWith("A "));

        shadowOf(screen).getDialogById(2).cancel();
        screen.removeDialog(2);
        java.util.List<Runnable> fetches = new java.util.ArrayList<>();
        // Holding the fetches in a list lets progress dialog 3 be cancelled before its work runs.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        trackInfo(1);
        shadowOf(screen).getDialogById(3).cancel();
        run();
        fetches.forEach(Runnable::run);
        run();
        // Once cancelled, the finished fetch shows no info dialog.
        assertNull(shadowOf(screen).getDialogById(2));
    }
}
