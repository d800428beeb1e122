/*
 * Runs each of the three playlist-manager IntentServices directly, with no system involved.
 * handle() builds a fresh service, names the action under the screen's own prefix, and calls the
 * protected onHandleIntent by reflection. Results are read from three places: the local broadcasts
 * caught by TestSupport.Broadcasts, a STATUS string in shared preferences, and the static current
 * playlist, also read by reflection. Every saved or expanded list is built from Audio612100's
 * resource arrays whichever manager runs, so a loaded list's folder is always "Audio612100".
 */
package com.ixtato.harmonizeunonov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

/** The three playlist managers, each run as the system runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Unlike the action and broadcast names, the extras keep one prefix that does not name the
     * screen.
     */
    private static final String EXTRA = "com.ixtato.harmonizeunonov.PlaylistManager.extra.";

    /**
     * The name pattern "{0}" labels each run with the screen string in the first column.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {"Audio612097", Audio612097_PlaylistManager.class},
                {"Audio612099", Audio612099_PlaylistManager.class},
                {"Audio612100", Audio612100_PlaylistManager.class}});
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final Context context = RuntimeEnvironment.getApplication();

    public PlaylistManagersTest(String screen, Class<? extends IntentService> managerClass) {
        this.screen = screen;
        this.managerClass = managerClass;
    }

    private String prefix() {
        return "com.ixtato.harmonizeunonov." + screen + ".PlaylistManager.";
    }

    private void handle(String action, Intent extras) throws Exception {
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        // For example, the Audio612097 row gives the action
        // "com.ixtato.harmonizeunonov.Audio612097.PlaylistManager.action.LOAD", with an explicit
        // component set to the manager class.
        Intent intent = new Intent(prefix() + "action." + action, null, context, managerClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The method is looked up on IntentService, where it is declared, and invoke then
        // dispatches to the manager's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    /**
     * The receiver is null, so this reaches only static methods, and getDeclaredMethod finds them
     * only if the manager class itself declares them.
     */
    private Object callStatic(String name, Class<?> type, Object arg) throws Exception {
        Method method = managerClass.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }

    /**
     * For Audio612097 and Audio612100 the trailing dot is cut, as in
     * "…Audio612100.PlaylistManager"; for Audio612099 the preferences file keeps it, as in
     * "…Audio612099.PlaylistManager.".
     */
    private String storedStatus() {
        String prefs = prefix();
        if (!screen.equals("Audio612099")) {
            prefs = prefs.substring(0, prefs.length() - 1);
        }
        return context.getSharedPreferences(prefs, 0).getString("STATUS", null);
    }

    private static Playlist savedList(Context context, String file) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.namePrefix = "Audio612100/playlist_test";
        Playlist list = expander.load(context, R.array.Audio612100_track_files, R.array.Audio612100_track_titles,
                R.array.Audio612100_track_descriptions, R.array.Audio612100_track_types).build();
        // Writes the built list to the named file that the LOAD action under test reads back.
        new Playlist.PlaylistLoader(list).save(context, file);
        return list;
    }

    @Test
    public void loadReadsTheSavedFileBack() throws Exception {
        Playlist saved = savedList(context, "list.json");
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(context, prefix() + "broadcast.PLAYLIST_LOADED");

        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.json"));

        // A load with no MAX_AGE_MILLISECS extra records FRESH.
        assertEquals("FRESH", storedStatus());
        assertEquals(saved.id, broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        // The loaded list is a new object read from the file, so it is compared with isEqualTo
        // against the list that was saved.
        assertTrue(loaded.isEqualTo(saved));
        assertEquals("Audio612100", loaded.folder);
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        savedList(context, "old.json");
        // The 5 ms pause makes the file older than the 1 ms MAX_AGE_MILLISECS below, which yields
        // STALE.
        Thread.sleep(5);
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(context,
                prefix() + "broadcast.PLAYLIST_NOT_LOADED", prefix() + "broadcast.ERROR");

        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A missing file is reported both in the broadcast and in the stored STATUS.
        assertEquals("NOT_FOUND", storedStatus());

        // A file that holds no playlist ends the load too, not only a file that cannot be read.
        try (java.io.OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals("ERROR_LOADING", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", storedStatus());

        // An empty file name is answered with an ERROR broadcast rather than PLAYLIST_NOT_LOADED,
        // though the status text is still ERROR_LOADING.
        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        // Only the two registered actions are caught, so the order is: STALE, NOT_FOUND and
        // ERROR_LOADING as PLAYLIST_NOT_LOADED, then the ERROR.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"),
                broadcasts.actions());
    }

    /**
     * The four resource ids plus SAVE_AFTER_EXPANDING set to true, which is why a PLAYLIST_SAVED
     * broadcast is expected after PLAYLIST_EXPANDED.
     */
    private Intent expandExtras() {
        return new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio612100_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio612100_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio612100_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio612100_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Installs an empty playlist built with the same namePrefix as savedList, so EXPAND starts
     * from a known current list.
     */
    private void setEmptyList() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.namePrefix = "Audio612100/playlist_test";
        callStatic("setCurrentPlaylist", Playlist.class, expander.build());
    }

    @Test
    public void expandListsFeedEpisodesAndSavesTheFileThatALaterLoadReads() throws Exception {
        // serve binds the fixed port 18080 that the feed's episode URLs name.
        HttpServer server = TestSupport.serve("/feed.xml", "application/rss+xml", TestSupport.FEED.getBytes(StandardCharsets.UTF_8));
        try {
            setEmptyList();
            TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(context,
                    prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.PLAYLIST_SAVED",
                    prefix() + "broadcast.PLAYLIST_LOADED");

            handle("EXPAND", expandExtras());

            // Expanding and saving send no PLAYLIST_LOADED, even though that action is registered
            // too.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
            assertEquals("SAVED", storedStatus());
            Playlist expanded = (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            // The feed's two episodes bring the list to four entries: the asset at index 0, the
            // live stream at 1, and Episode 2 at index 3, typed REMOTE.
            assertEquals(4, expanded.size());
            assertEquals("tone.wav", expanded.uriAt(0));
            assertEquals("http://localhost:18080/live", expanded.uriAt(1));
            assertEquals("Episode 2", expanded.get(3).title);
            assertEquals(AudioItem.Type.REMOTE, expanded.get(3).type);

            // Clearing the current list makes sure the playlist checked next comes only from the
            // saved file.
            callStatic("setCurrentPlaylist", Playlist.class, null);
            handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "expanded.json"));
            Playlist loaded = (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertTrue(loaded.isEqualTo(expanded));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expandFailsOnAnUnreachableFeedAndStopsOnCancel() throws Exception {
        // No server is listening yet, so the feed fetch fails and EXPAND reports ERROR_EXPANDING.
        setEmptyList();
        TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(context, prefix() + "broadcast.ERROR");

        handle("EXPAND", expandExtras());
        assertEquals("ERROR_EXPANDING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));

        // A CANCEL that comes while the feed is being fetched stops the expansion.
        final IntentService manager = Robolectric.buildService(managerClass).create().get();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/feed.xml", exchange -> {
            // This runs on the server's thread while onHandleIntent waits for this response, so
            // the cancel arrives in the middle of the fetch.
            manager.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 1);
            byte[] body = TestSupport.FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, new Intent(prefix() + "action.EXPAND").putExtras(expandExtras()));
        } finally {
            server.stop(0);
        }
        // Even though the feed body is then sent in full, the expansion ends as
        // CANCELLED_EXPANDING in both the broadcast and the stored status.
        assertEquals("CANCELLED_EXPANDING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }
}
