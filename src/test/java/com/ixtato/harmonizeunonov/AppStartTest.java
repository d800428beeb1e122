/*
 * Starts whatever activity the manifest names as the launcher, as the home screen would. It checks
 * the screen's class, title, row count and music controls, then draws the whole window into a
 * bitmap and saves it as a PNG. Native graphics mode makes that drawing produce real pixels.
 */
package com.ixtato.harmonizeunonov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as the launcher does and writes a picture of its window (the README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void theLauncherScreenOpensWithItsRowsControlsAndTitle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the test follows whatever activity it
        // declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        TestSupport.Services services = new TestSupport.Services();
        // The services are registered before setup() so that they already exist when the screen is
        // created and started.
        TestSupport.bindAppServices(services);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.runStartedServices(services);

        assertEquals(Audio612097.class, launcher);
        assertEquals("Live and local", screen.getTitle().toString());
        // The rows sit inside the recycler's first child, the same structure the other screen
        // tests read.
        assertEquals(3, ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());

        View window = screen.getWindow().getDecorView();
        // The bitmap takes the size the window was laid out at during setup().
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/launcher.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress returns false when the image could not be written, which fails the test.
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        // The absolute path is printed so the picture can be found after the run.
        System.out.println("Launcher screen: " + file);
    }
}
