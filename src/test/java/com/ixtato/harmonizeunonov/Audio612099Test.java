/*
 * Reaches the third screen the way a user does: builds the launcher, selects its "Bells" options
 * item, and builds Audio612099 from the intent the launcher started. One test plays a tapped row
 * through the bound AudioService. The other opens the track info dialog through a row's context
 * menu and checks three outcomes: metadata read from the asset, the title fallback once the
 * playlist folder is broken, and the error toast.
 */
package com.ixtato.harmonizeunonov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The third screen, opened from the launcher's menu, with its own playlist and track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio612099Test {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TestSupport.Services services = new TestSupport.Services();
    private AudioService audioService;
    private Audio612099 screen;

    @Before
    public void setUp() throws Exception {
        // Every media source reports 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // AsyncTasks run inline on the calling thread, so track info results arrive without
        // waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = TestSupport.bindAppServices(services);
        Audio612097 launcher = Robolectric.buildActivity(Audio612097.class).setup().get();
        TestSupport.runStartedServices(services);
        MenuBuilder options = new MenuBuilder(launcher);
        launcher.onCreateOptionsMenu(options);
        // The item is found by its title, so a change of menu ids or order does not break the
        // setup.
        for (int i = 0; i < options.size(); i++) {
            if ("Bells".equals(options.getItem(i).getTitle().toString())) {
                launcher.onOptionsItemSelected(options.getItem(i));
            }
        }
        // Building the screen from the launcher's own started intent gives it exactly the extras
        // the launcher sent.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio612099.class, opened).setup().get();
        // Runs again for anything the new screen started.
        TestSupport.runStartedServices(services);
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /**
     * Reads a field of dialog 2. It gives null when the field is not visible, so a test can assert
     * that a field is hidden.
     */
    private String infoText(int id) {
        TextView view = (TextView) shadowOf(screen).getDialogById(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The first item of a row's context menu is the one selected here, and services are run
     * afterwards for what that selection started.
     */
    private void trackInfo(int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().getChildAt(row).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        screen.onContextItemSelected(info);
        TestSupport.runStartedServices(services);
    }

    @Test
    public void opensFromTheMenuWithItsRowsAndPlaysATappedRow() throws Exception {
        assertEquals("Bells", screen.getTitle().toString());
        assertEquals(2, rows().getChildCount());
        rows().getChildAt(1).performClick();
        TestSupport.runStartedServices(services);
        assertTrue(audioService.isPlaying());
        assertEquals("http://localhost:18080/bells.wav", audioService.getCurrentItem().uri);
        assertEquals("Bells", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoComesThroughItsHelpersWithTheFallbackAndTheErrorToast() throws Exception {
        // Retriever data sources opened by file descriptor are keyed as "asset@" plus the offset.
        // Registering metadata under the bell asset's start offset makes the screen's lookup of
        // that asset find the album.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = context.getAssets().openFd("Audio612099/bell.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Belfry");
        trackInfo(0);
        assertEquals("Belfry", infoText(R.id.album_text));
        assertEquals("One bell.", infoText(R.id.description_text));

        // After playing row 0, the current playlist's folder is set to a name with no assets. The
        // lookup then fails: the dialog still shows the title "Bell" and hides the album.
        rows().getChildAt(0).performClick();
        TestSupport.runStartedServices(services);
        audioService.getPlaylist().folder = "missing";
        trackInfo(0);
        assertEquals("Bell", infoText(R.id.title_text));
        assertEquals(null, infoText(R.id.album_text));

        // Showing dialog 3 ends in the error toast rather than a dialog.
        screen.showDialog(3);
        TestSupport.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
