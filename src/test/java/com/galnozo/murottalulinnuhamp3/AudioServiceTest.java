/*
 * Drives AudioService through play, pause, next, previous and track completion under Robolectric's
 * media player shadow, and records its broadcasts in the order they arrive. setUp registers a
 * receiver that turns each broadcast into a short string. It then builds a three-track playlist
 * from the app's asset folder and sets it on the live service that Host owns. send starts the
 * service with an action and a track index and lets Host deliver it. events returns what has been
 * recorded and clears it, so each assertion sees only the broadcasts since the previous one.
 * endTrack moves the main looper's clock past the end of a track, so the completion fires.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.galnozo.murottalulinnuhamp3.Playlist.RepeatMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.galnozo.murottalulinnuhamp3.";
    /** The broadcasts as "State:item title", "text:now playing text" or "ERROR". */
    final List<String> got = new ArrayList<>();
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() {
        // Every data source is a one-second track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                AudioItem item = i.getParcelableExtra(P + "extra.CURRENT_ITEM");
                String text = i.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                // A broadcast carrying NOW_PLAYING_TEXT is recorded as "text:..." and an ERROR
                // broadcast as "ERROR". Anything else becomes "STATE:title", for example
                // "Playing:Second", with null as the title when no item is attached.
                got.add(i.getAction().endsWith("ERROR") ? "ERROR" : text != null ? "text:" + text
                        : i.getStringExtra(P + "extra.STATE") + ":" + (item != null ? item.title : null));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // The titles First, Second and Third belong to indices 0, 1 and 2.
        playlist = withTracks("track1.mp3", "track2.mp3", "track3.mp3");
        service = Host.service(AudioService.class);
        service.setPlaylist(playlist);
    }

    static Playlist withTracks(String... files) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(Host.app());
        b.folder = "Audio202225/playlist_677390_504518_202225";
        // Three titles are always passed, and a shorter file list takes the first of them; that is
        // why the single "missing.mp3" track reports First.
        return b.addTracks(files, new String[] {"First", "Second", "Third"}, null, null).build();
    }

    void send(String action, int index) {
        // Actions that take no index are sent with -1.
        Host.app().startService(new Intent(P + "audio.action." + action, null, Host.app(), AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index));
        Host.run();
    }

    List<String> events() {
        List<String> r = new ArrayList<>(got);
        got.clear();
        return r;
    }

    static void endTrack() {
        // 1100 ms is 100 ms past the one-second duration set in setUp, so the completion has
        // fired; Host.run then delivers whatever the service started in response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Host.run();
    }

    @Test
    public void playsPausesResumesAndSkips() {
        send("PLAY", 1);
        // Playing a new track sends the text first, then Preparing, then Playing.
        assertEquals(Arrays.asList("text:Second", "Preparing:Second", "Playing:Second"), events());
        send("PAUSE", -1);
        send("PLAY", 1);
        // Resuming the same index after a pause sends only Playing, with no new text and no
        // Preparing.
        assertEquals(Arrays.asList("Paused:Second", "Playing:Second"), events());
        send("NEXT", -1);
        send("PREV", -1);
        // From Second, NEXT moves to Third and PREV moves back to Second, and each move sends the
        // full text, Preparing and Playing sequence.
        assertEquals(Arrays.asList("text:Third", "Preparing:Third", "Playing:Third", "text:Second", "Preparing:Second",
                "Playing:Second"), events());
    }

    @Test
    public void trackEndsAsTheRepeatModeSays() {
        send("PLAY", 1);
        events();
        endTrack();
        // Before any repeat mode is set here, the end of Second moves on to Third.
        assertEquals(Arrays.asList("text:Third", "Preparing:Third", "Playing:Third"), events());
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        endTrack();
        // ONE_TRACK plays Third again.
        assertEquals(Arrays.asList("text:Third", "Preparing:Third", "Playing:Third"), events());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        endTrack();
        // ALL_TRACKS wraps from the end of Third to First.
        assertEquals(Arrays.asList("text:First", "Preparing:First", "Playing:First"), events());
        service.setRepeatMode(RepeatMode.OFF);
        send("PLAY", 2);
        events();
        endTrack();
        // With OFF, the end of the last track sends Stopped and leaves the service with no track.
        assertEquals(Arrays.asList("Stopped:Third"), events());
        assertFalse(service.hasTrack());
    }

    @Test
    public void missingAssetEndsInErrorAndStopped() {
        service.setPlaylist(withTracks("missing.mp3"));
        send("PLAY", 0);
        // A file that cannot be opened first sends Stopped for the item and then ERROR.
        assertEquals(Arrays.asList("Stopped:First", "ERROR"), events());
    }

    @Test
    public void interstitialKeepsTheFirstPausedItem() {
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // InterstitialHelperBase's receiver listens for the same state broadcasts. While
        // awaitingItem is set, it stores the first paused item and clears the flag, so the second
        // pause leaves currentItem at track 0.
        Host.app().registerReceiver(new InterstitialHelperBase.AudioServiceReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        // These static fields outlive a single test, so they are set before the run.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingItem = true;
        send("PLAY", 0);
        send("PAUSE", -1);
        send("PLAY", 1);
        send("PAUSE", -1);
        assertEquals(playlist.getItem(0), InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}
