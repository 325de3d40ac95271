/*
 * Gives the stream mode for remote tracks, which is always STREAM whatever context is passed.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.Context;

final class PodcastPreferences {

    /** Remote tracks are streamed; this build offers no other mode. */
    static StreamMode getStreamMode(Context context) {
        return StreamMode.STREAM;
    }
}
