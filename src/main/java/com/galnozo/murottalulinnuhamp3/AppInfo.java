/*
 * Reads the version name from the PackageInfo that the package manager returns for the app's own
 * package, queried with flags 0 so that no extra sections are filled.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo {

    /** The versionName of the installed package, "" when the package manager does not know it. */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
