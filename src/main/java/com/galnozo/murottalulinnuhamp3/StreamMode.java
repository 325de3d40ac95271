/*
 * The single way remote tracks are played, as PodcastPreferences returns.
 */
package com.galnozo.murottalulinnuhamp3;

/** How remote tracks are played. */
enum StreamMode {
    STREAM
}
