/*
 * Drives the audio screen end to end under Robolectric. open() taps the first launcher entry,
 * starts Audio202225 with the intent that tap produced and calls Host.run() before returning. Each
 * test opens its screens against the same AudioService instance kept in player, so modes set on
 * one screen are read from the next. Assertions come after Host.run() following each action.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnozo.murottalulinnuhamp3.Playlist.RepeatMode;
import com.galnozo.murottalulinnuhamp3.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen, opened from the launcher list, with its player and cache services bound. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio202225Test {

    /**
     * The bound service instance the tests read playback state from.
     */
    private AudioService player;

    @Before
    public void bindServices() {
        player = Host.bindable(AudioService.class, "com.galnozo.murottalulinnuhamp3.audio.action.START");
        Host.bindable(AudioCacheService.class, null);
        // Every data source gets 60000 ms of duration and no preparation delay, so tracks are
        // prepared without waiting.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static Audio202225 open() throws Exception {
        ((ListView) StartTest.launch().findViewById(R.id.list)).performItemClick(null, 0, 0);
        Intent intent = StartTest.nextStarted();
        Audio202225 screen = Robolectric.buildActivity(Audio202225.class, intent).setup().get();
        Host.run();
        return screen;
    }

    /**
     * The screen's RecyclerView of track rows; its child count is the number of rows laid out.
     */
    static RecyclerView rows(Audio202225 screen) {
        return screen.findViewById(R.id.recycler);
    }

    private static String text(Audio202225 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Audio202225 screen, int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    @Test
    public void opensWithATitleAndARowPerTrack() throws Exception {
        Audio202225 screen = open();
        assertEquals("Audio", screen.getActionBar().getTitle().toString());
        // Three child rows means all three playlist tracks are laid out.
        assertEquals(3, rows(screen).getChildCount());
        assertEquals("Second track", ((TextView) rows(screen).getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue((screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cacheFlagsFollowTheDiskOnceTheCacheIsBound() throws Exception {
        CacheStore cache = Host.service(AudioCacheService.class).cache;
        // The flag is set before the screen opens; with no file on disk behind it, the test
        // expects it to read false once the cache is bound.
        cache.setDownloaded("track1.mp3", true);
        open();
        assertEquals(false, cache.isDownloaded("track1.mp3"));
    }

    @Test
    public void playsPausesMovesAndStops() throws Exception {
        Audio202225 screen = open();
        // Row 1 is the second track; after the click the player runs and the pause button replaces
        // play.
        rows(screen).getChildAt(1).performClick();
        Host.run();
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Second track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        StartTest.screenshot(screen, "audio-playing");

        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Second track", player.getTrackTitle());

        click(screen, R.id.next);
        assertEquals("Third track", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Second track", text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.run();
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void broadcastsWithAnUnknownStateAreIgnored() throws Exception {
        Audio202225 screen = open();
        rows(screen).getChildAt(1).performClick();
        Host.run();
        String p = "com.galnozo.murottalulinnuhamp3.";
        // These are three broadcasts the screen must ignore: a state change with no state extra,
        // one with a name no PlayerState has, and a manager error whose status is no
        // PlaylistStatus name.
        screen.sendBroadcast(new Intent(p + "broadcast.STATE_CHANGED"));
        screen.sendBroadcast(new Intent(p + "broadcast.STATE_CHANGED").putExtra(p + "extra.STATE", "Gone"));
        screen.sendBroadcast(new Intent(p + "Audio202225.PlaylistManager.broadcast.ERROR")
                .putExtra(p + "PlaylistManager.extra.STATUS", "GONE"));
        Host.run();
        // Nothing changed: the screen still shows playback of the second track.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Second track", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextScreen() throws Exception {
        Audio202225 screen = open();
        click(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_repeat);
        assertEquals(ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(RepeatMode.ONE_TRACK, player.getRepeatMode());

        // A new screen sees the modes the service kept and changes them through the menu.
        Audio202225 next = open();
        shadowOf(next).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, player.getRepeatMode());
        shadowOf(next).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        Audio202225 last = open();
        // From ALL_TRACKS, a tap on the repeat indicator gives OFF.
        last.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void sharesThePlayingTrack() throws Exception {
        Audio202225 screen = open();
        rows(screen).getChildAt(0).performClick();
        Host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the track title followed by track1.mp3.
        assertEquals("Listening to First track track1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loadsASavedPlaylistAndRefreshesItFromTheArrays() throws Exception {
        final java.util.List<String> actions = new java.util.ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
            filter.addAction("com.galnozo.murottalulinnuhamp3.Audio202225.PlaylistManager.broadcast." + action);
        Host.app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                // Only the last segment of each action is kept, in arrival order.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // An unreadable saved playlist is rebuilt from the arrays and saved again.
        Host.app().openFileOutput("Audio202225_playlist.json", 0).close();
        assertEquals(3, rows(open()).getChildCount());
        // The failed load is reported first, then the rebuild from the arrays.
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), actions);

        actions.clear();
        Audio202225 screen = open();
        // The rebuilt playlist was saved, so the second open loads it with no expansion.
        assertEquals(java.util.Arrays.asList("PLAYLIST_LOADED"), actions);
        assertEquals(3, rows(screen).getChildCount());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.run();
        // Refresh expands again from the arrays without another load, adding one EXPANDED.
        assertEquals(java.util.Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), actions);
        assertEquals(3, rows(screen).getChildCount());
    }

    @Test
    public void nextWithoutAPlaylistAndATrackOutOfRangePlayNothing() throws Exception {
        Audio202225 screen = open();
        // Index 7 is past the three tracks, so nothing plays and no item is current.
        screen.onTrackClick(7);
        Host.run();
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        assertNull(player.getCurrentItem());

        screen.openFileOutput("Audio202225_playlist.json", 0).close();
        // The screen is built without the launcher intent and over an emptied saved playlist. next
        // is clicked straight after setup and is expected to show the error_no_playlist toast.
        Audio202225 loading = Robolectric.buildActivity(Audio202225.class).setup().get();
        loading.findViewById(R.id.next).performClick();
        assertEquals(loading.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
