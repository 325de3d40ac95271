/*
 * Picks a screen's title by index from a string array resource; an index of -1 or past the end
 * gives the app name.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.Context;

final class TitleUtils {

    /** The title at that index of activity_000_titles, or the app's name for an index not listed. */
    static String getActivityTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
