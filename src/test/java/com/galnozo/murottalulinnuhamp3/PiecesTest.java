/*
 * Checks two classes that the app hands to other code: the Glide module listed in the manifest and
 * AndromoPreferencesFragment. The Glide test captures the decode format the module applies, using
 * a GlideBuilder that overrides setDecodeFormat. The fragment test attaches the fragment to a
 * plain activity and checks that it is added and has no view.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pieces that the app hands to other code. */
@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

    @Test
    public void glideConfigurationAsksForArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array, so the anonymous builder can store the captured value where the
        // test can read it.
        DecodeFormat[] format = new DecodeFormat[1];
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return this;
            }
        };
        // Glide finds the module through the manifest, as it does when the app first loads an image.
        for (GlideModule module : new ManifestParser(context).parse()) module.applyOptions(context, builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }

    @Test
    public void preferencesFragmentAttachesAndAddsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, and idling the main looper runs anything the
        // attach posted.
        activity.getFragmentManager().beginTransaction().add(fragment, "preferences").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.isAdded());
        // A null view means the fragment creates no layout of its own.
        assertEquals(null, fragment.getView());
    }
}
