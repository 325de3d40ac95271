/*
 * Builds the about screen through its full start-up with Robolectric. It checks the action bar
 * title, the up arrow and the four text views, then sends the Home item and expects the activity
 * to finish.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {

    @Test
    public void showsTheAboutTextsAndUpCloses() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Audio Player", about.getActionBar().getTitle().toString());
        assertTrue((about.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright 2017", text(about, R.id.copyright));

        // android.R.id.home is the item the up arrow sends, so this stands in for tapping it.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    /**
     * Reads a view's text as a String; an id missing from the layout makes findViewById return
     * null and this throws.
     */
    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
