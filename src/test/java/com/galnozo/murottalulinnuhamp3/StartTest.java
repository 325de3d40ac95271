/*
 * Starts the app the way the home screen would, by resolving the launcher activity from the
 * manifest, then checks its list of titles and what its first three entries open. launch and
 * nextStarted are also used by MarketTest. screenshot lays the window out at a fixed 480 by 800
 * and writes a PNG, which relies on the native graphics mode set on the class.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start: the launcher activity of the manifest, under the app's Application. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** Starts the launcher activity that the manifest names, as the home screen would. */
    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers MAIN with the launcher category in the app's
        // package; the get(0) throws if none does.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        // The same main intent is passed in, so the activity sees what a launch would give it;
        // setup runs it through to resumed.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
    }

    /** Draws the screen into target/screenshots/NAME.png. */
    static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force a 480 by 800 size, whatever the content asks for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // mkdirs also succeeds in the sense needed here when the directory already exists, so its
        // result is not checked.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void launcherListShowsTheTitles() throws Exception {
        Activity activity = launch();
        assertTrue(activity.getApplication() instanceof AndromoApplication);
        ListView list = activity.findViewById(R.id.list);
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // One row per title, in the same order.
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], list.getItemAtPosition(i));
        screenshot(activity, "launcher");
    }

    @Test
    public void tapsOpenTheirEntries() throws Exception {
        ListView list = launch().findViewById(R.id.list);
        // Clicks are made with a null view, and position and id are equal.
        list.performItemClick(null, 0, 0);
        assertEquals(Audio202225.class.getName(), nextStarted().getComponent().getClassName());
        list.performItemClick(null, 1, 1);
        assertEquals(AndromoAboutActivity.class.getName(), nextStarted().getComponent().getClassName());
        list.performItemClick(null, 2, 2);
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The third entry opens the market link carrying the app's package id.
        assertEquals("market://details?id=com.galnozo.murottalulinnuhamp3", market.getDataString());
    }

    static Intent nextStarted() {
        // getNextStartedActivity takes the intent off the queue, so each call sees the next one;
        // it returns null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
