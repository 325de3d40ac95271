/*
 * Walks Playlist.advance and previous through each repeat mode and the shuffle mode on a
 * three-track list. advance returns the next index, or -1 when playback should stop. Later calls
 * show that a non-negative result becomes the current index, while -1 leaves the current index
 * unchanged. The shuffle part fixes shuffleOrder to 2, 0, 1, so its walk is known.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertEquals;

import com.galnozo.murottalulinnuhamp3.Playlist.AdvanceReason;
import com.galnozo.murottalulinnuhamp3.Playlist.RepeatMode;
import com.galnozo.murottalulinnuhamp3.Playlist.ShuffleMode;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist p = new Playlist.PlaylistBuilder("owner/folder", "T")
                .addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, null, null, null)
                .build();
        AdvanceReason done = AdvanceReason.COMPLETED;
        AdvanceReason manual = AdvanceReason.MANUAL;

        // No current track: next starts at the first.
        assertEquals(0, p.advance(done));

        // OFF: the end of the last track stops there; a manual next and previous still move.
        p.repeatMode = RepeatMode.OFF;
        assertEquals(1, p.advance(done));
        p.setCurrentIndex(2);
        // At index 2 under OFF, a completion returns -1 and leaves the current index at 2.
        assertEquals(-1, p.advance(done));
        assertEquals(2, p.currentIndex());
        // A manual next from the last track wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(0, p.advance(manual));
        assertEquals(2, p.previous());

        // ONE_TRACK repeats on completion but a manual next moves on.
        p.repeatMode = RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertEquals(1, p.advance(done));
        assertEquals(2, p.advance(manual));

        // ALL_TRACKS wraps on completion.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // From index 2, set by the manual advance, a completion wraps to 0.
        assertEquals(0, p.advance(done));

        // SHUFFLE walks shuffleOrder, stopping after its last entry when repeat is OFF.
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(2);
        // Following the order 2, 0, 1 from 2, completions give 0, then 1, then -1 once the last
        // entry is passed under OFF.
        assertEquals(0, p.advance(done));
        assertEquals(1, p.advance(done));
        assertEquals(-1, p.advance(done));
        // previous walks the order backwards from 1: first 0, then 2, then it wraps to the last
        // entry, 1.
        assertEquals(0, p.previous());
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
        // From the last entry of the order, a manual advance wraps to its first entry, 2, even
        // under OFF.
        assertEquals(2, p.advance(manual));
    }
}
