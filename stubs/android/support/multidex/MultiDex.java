package android.support.multidex;

import android.content.Context;

/** Stand-in for the support library's MultiDex: this build has one dex, so there is nothing to install. */
public class MultiDex {

    /**
     * Empty here; the library's install loads secondary dex files on older runtimes.
     */
    public static void install(Context context) {
    }
}
