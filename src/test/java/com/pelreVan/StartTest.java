/*
 * Boots the app under Robolectric with native graphics and starts the activity that the package
 * manager names as the launcher. It then clicks each row of that activity's list and checks the
 * screen each click starts. Every test gets a fresh Host, built before the test and closed after
 * it, which supplies the app and opens the activities. Each screen's title must match its row, and
 * its recycler must hold at least one item.
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start: opens the launcher from the manifest as Android does, then each screen from it,
 * and writes screenshots to target/. Run alone as the README's start command, with
 * -Dscreen=TITLE naming the screen to open (default: all of them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Measures and lays out the decor view at a fixed 480 x 800 pixels, draws it into an ARGB
     * bitmap and writes target/NAME.png at quality 100. The target folder must already exist, or
     * FileOutputStream throws FileNotFoundException.
     */
    private static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Measure and layout must come before draw, or the decor view keeps a zero size and the
        // bitmap stays blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theLauncherOpensEachScreenWithItsTitleAndList() throws Exception {
        // The launch intent's component names the launcher activity's class, so the test loads
        // that class by name instead of hard-coding it.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity launcher = host.open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).get();
        screenshot(launcher, "launcher");

        // The rows of this list are title strings, which the loop casts and compares with each
        // opened screen's title.
        ListView screens = (ListView) launcher.findViewById(android.R.id.list);
        String wanted = System.getProperty("screen");
        int opened = 0;
        for (int i = 0; i < screens.getCount(); i++) {
            String title = (String) screens.getItemAtPosition(i);
            // With -Dscreen set, only the row whose title equals it exactly is clicked. A title
            // that matches no row leaves opened at 0, so the final assertion fails.
            if (wanted != null && !wanted.equals(title)) {
                continue;
            }
            // The click is given no view, and the row id equals its position. openStarted then
            // picks up the activity that the click started from the launcher.
            screens.performItemClick(null, i, i);
            Activity screen = host.openStarted(launcher);
            assertEquals(title, screen.getTitle().toString());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            assertTrue(title, list.getAdapter().getItemCount() > 0);
            // Each run of non-word characters becomes one underscore, so "Top 40 / Pop" is saved
            // as Top_40_Pop.png.
            screenshot(screen, title.replaceAll("\\W+", "_"));
            opened++;
        }
        assertTrue(opened > 0);
    }
}
