/*
 * Picks store links by asking the package manager which package installed this app, and comparing
 * that against two fixed installer names.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links. The store is the one that installed the app, as the package manager reports it:
 * Amazon's appstore, another store, or (none or Play) the Play store.
 */
final class MarketUtils {

    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    private static final String PLAY_INSTALLER = "com.android.vending";

    private static String getInstaller() {
        Context context = AndromoApplication.appContext;
        // Before the application context is set the installer is null, so neither store test is
        // true.
        if (context == null) return null;
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    static boolean isAmazonStore() {
        return AMAZON_INSTALLER.equals(getInstaller());
    }

    static boolean isOtherStore() {
        String installer = getInstaller();
        // A null or empty installer, as for an app installed outside any store, counts as no other
        // store.
        return installer != null && installer.length() > 0
                && !installer.equals(PLAY_INSTALLER) && !installer.equals(AMAZON_INSTALLER);
    }

    /** The Amazon app link for a "details?id=package" sublink, "" for any other. */
    static String getAmazonAsin(String link) {
        // For example "details?id=com.example" gives "android?p=com.example"; a sublink without
        // that prefix gives "".
        return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
    }

    /** The market link of the sublink when the installing store opens such links, else "". */
    static String getOtherStoreLink(Context context, String link) {
        String uri = "market://" + link;
        // The intent is limited to the installer's package; with a null installer setPackage
        // places no limit, so any app may match.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(getInstaller());
        return context.getPackageManager().queryIntentActivities(intent, 0).isEmpty() ? "" : uri;
    }

    /** Opens the uri, or the fallback url when no app takes the uri. */
    static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            // NEW_TASK lets this start from a non-activity context.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // If nothing opens the fallback either, the exception reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
