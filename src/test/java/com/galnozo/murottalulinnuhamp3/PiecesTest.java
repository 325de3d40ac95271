package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pieces that the app hands to other code. */
@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

    @Test
    public void glideConfigurationAsksForArgb8888() {
        f_2 builder = new f_2();
        new GlideConfiguration().a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }

    @Test
    public void preferencesFragmentAttachesAndAddsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "preferences").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isAdded());
        assertEquals(null, fragment.getView());
    }
}
