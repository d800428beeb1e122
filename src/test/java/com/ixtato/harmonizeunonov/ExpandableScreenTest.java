/*
 * Drives the Audio612100 screen against a loopback HTTP server that serves whatever feed text the
 * test last stored. The test binds the playback and cache services, then runs the started services
 * by hand through TestSupport. It then presses refresh and checks four things: the row count goes
 * from four to five, the refresh item's action view stays expanded only until the services have
 * run, a playlist file is written, and a second activity built after the first is destroyed shows
 * the same five rows.
 */
package com.ixtato.harmonizeunonov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Audio612100's playlist holds a podcast feed: it is expanded, refreshed, saved and loaded again. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TestSupport.Services services = new TestSupport.Services();

    /**
     * Counts the children of the recycler's first child, which is the container holding one view
     * per row.
     */
    private int rows(Audio612100 screen) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildCount();
    }

    @Test
    public void refreshShowsTheSpinnerReplacesTheListSavesItAndTheNextStartLoadsIt() throws Exception {
        TestSupport.bindAppServices(services);
        // A one-element array lets the server's lambda read the feed the test swaps in later,
        // while the variable itself stays effectively final.
        final String[] feed = {TestSupport.FEED};
        // Port 18080 is fixed because the feed's enclosure URLs point at localhost:18080, and
        // create throws if the port is already taken.
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = feed[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ActivityController<Audio612100> controller = Robolectric.buildActivity(Audio612100.class).setup();
        Audio612100 screen = controller.get();
        try {
            TestSupport.runStartedServices(services);
            // Before any refresh, the list shows four rows.
            assertEquals(4, rows(screen));

            // The window builds its options menu on the next frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // refreshMenuItem is private, so it is read by reflection after the idle has let the
            // options menu be built.
            Field field = Audio612100.class.getDeclaredField("refreshMenuItem");
            field.setAccessible(true);
            MenuItem refresh = (MenuItem) field.get(screen);
            // Swapping the feed before the click means the refresh fetch sees a third episode,
            // which gives the expected five rows.
            feed[0] = TestSupport.FEED.replace("</channel>", "<item><title>Episode 3</title>"
                    + "<enclosure url=\"http://localhost:18080/ep3.wav\" type=\"audio/wav\"/></item></channel>");
            shadowOf(screen).clickMenuItem(R.id.refresh);
            // Checked before the services run, so the expanded action view is the spinner shown
            // while the refresh is pending.
            assertTrue(refresh.isActionViewExpanded());

            TestSupport.runStartedServices(services);
            // Once the queued refresh work has run, the action view collapses again.
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(5, rows(screen));
            assertTrue(context.getFileStreamPath("Audio612100_playlist.json").exists());
        } finally {
            server.stop(0);
        }

        // This runs after the server has stopped, so the five rows the next activity shows can
        // only come from the saved file, not from the network.
        controller.pause().stop().destroy();
        TestSupport.runStartedServices(services);
        Audio612100 next = Robolectric.buildActivity(Audio612100.class).setup().get();
        TestSupport.runStartedServices(services);
        assertEquals(5, rows(next));
    }
}
