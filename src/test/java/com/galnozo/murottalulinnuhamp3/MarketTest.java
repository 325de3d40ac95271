/*
 * Checks which link Market139524 and Market139525 open, depending on the installer package
 * recorded for the app. installedBy sets that installer through the package manager, and handles
 * teaches Robolectric's package manager an activity for a view URI. StartTest.nextStarted then
 * reads the activity a market class started, if any. A null result, with or without a toast, shows
 * that a branch did not open its link.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The store links' branches, by the store that installed the app. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void installedBy(String installer) {
        // Records the installer for the app's own package, so getInstallerPackageName returns it.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), installer);
    }

    private void handles(String packageName, String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Open";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Only the store's handler is registered for an intent that names its package; every other
        // handler matches an intent with no package.
        if (packageName.equals("org.example.store")) intent.setPackage(packageName);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void amazonBranchOpensTheAppLinkOrToasts() {
        installedBy("com.amazon.venezia");
        new Market139524().runIntent(app);
        // Under this installer, Market139524 opens the store's app link carrying the package id.
        assertEquals("amzn://apps/android?p=com.galnozo.murottalulinnuhamp3", StartTest.nextStarted().getDataString());
        new Market139525().runIntent(app);
        // Under the same installer, Market139525 starts nothing and shows the
        // unable_to_open_market_link toast instead.
        assertNull(StartTest.nextStarted());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherStoreOpensItsLinkAndAnEmptyLinkDoesNothing() {
        installedBy("org.example.store");
        new Market139524().runIntent(app);
        // Until an activity handles the store's link, nothing is started and no toast appears.
        assertNull(StartTest.nextStarted());
        assertNull(ShadowToast.getLatestToast());

        handles("org.example.store", "market://details?id=com.galnozo.murottalulinnuhamp3");
        new Market139524().runIntent(app);
        assertEquals("market://details?id=com.galnozo.murottalulinnuhamp3", StartTest.nextStarted().getDataString());
    }

    @Test
    public void playBranchFallsBackToTheWebWhenNoAppTakesTheMarketLink() {
        // checkActivities(true) makes startActivity fail when no activity resolves the intent. The
        // web link can therefore only be reached after the market link finds no taker.
        shadowOf(app).checkActivities(true);
        handles("org.example.browser", "http://play.google.com/store/apps/developer?id=Example+Developer");
        new Market139525().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Example+Developer", StartTest.nextStarted().getDataString());
    }
}
