/*
 * Runs the SAVE, LOAD, EXPAND and CANCEL actions of Audio202225_PlaylistManager and checks both
 * its broadcasts and the playlist it keeps through setCurrentPlaylist and getCurrentPlaylist. save
 * builds a two-track playlist, makes it current and has the manager write it to a file. Requests
 * go through Host, which delivers them to the one manager instance and idles its worker looper, so
 * got is complete once Host.run returns. listen is called inside each test; in the stale-file and
 * cancel tests it comes after save, so the save's own broadcast stays out of the list.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = "com.galnozo.murottalulinnuhamp3.";
    /**
     * Prefix of every extra key, including the STATUS that the receiver reads.
     */
    static final String EXTRA = P + "PlaylistManager.extra.";
    final List<String> got = new ArrayList<>();

    /** Records the manager's broadcasts as "ACTION" or "ACTION:STATUS". */
    void listen() {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "Audio202225.PlaylistManager.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(EXTRA + "STATUS");
                // A broadcast with a status is recorded as "ACTION:STATUS", for example
                // "PLAYLIST_NOT_LOADED:NOT_FOUND"; one without a status is recorded as just its
                // action suffix.
                got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    static Intent request(String action, String filename) {
        return new Intent(P + "Audio202225.PlaylistManager.action." + action, null, Host.app(),
                Audio202225_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Saves a two-track playlist through the manager. */
    static Playlist save(String filename) {
        Playlist p = new Playlist.PlaylistBuilder("owner/dir", "Saved")
                .addTracks(new String[] {"a.mp3", "http://h/b.mp3"}, new String[] {"A", "B"}, null, new String[] {"local", "remote"})
                .build();
        Audio202225_PlaylistManager.setCurrentPlaylist(p);
        Host.app().startService(request("SAVE", filename));
        Host.run();
        return p;
    }

    @Test
    public void savedPlaylistLoadsBack() {
        listen();
        Playlist p = save("p.json");
        // The current playlist is cleared, so whatever is loaded can only come from the file.
        Audio202225_PlaylistManager.setCurrentPlaylist(null);
        Host.app().startService(request("LOAD", "p.json"));
        Host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), got);
        Playlist loaded = Audio202225_PlaylistManager.getCurrentPlaylist();
        assertEquals(p.items, loaded.items);
        // Equal items alone are not enough; isSameAs must hold as well.
        assertTrue(loaded.isSameAs(p));
    }

    @Test
    public void expandsTheTrackArrays() {
        listen();
        Context c = Host.app();
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(c);
        b.folder = "Audio202225/playlist_677390_504518_202225";
        // An empty playlist on the app's folder is made current. EXPAND then fills it from the
        // four array resources whose ids are passed in the extras.
        Audio202225_PlaylistManager.setCurrentPlaylist(b.build());
        int[] arrays = {R.array.Audio202225_track_files, R.array.Audio202225_track_titles,
            R.array.Audio202225_track_descriptions, R.array.Audio202225_track_types};
        c.startService(request("EXPAND", "").putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]));
        Host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), got);
        // The same as the playlist the screen builds from the arrays: same id, folder and tracks.
        String[][] tracks = new String[4][];
        for (int i = 0; i < 4; i++) {
            tracks[i] = c.getResources().getStringArray(arrays[i]);
        }
        Playlist built = b.addTracks(tracks[0], tracks[1], tracks[2], tracks[3]).build();
        Playlist p = Audio202225_PlaylistManager.getCurrentPlaylist();
        // The track arrays hold three entries.
        assertEquals(3, p.size());
        assertEquals(built.items, p.items);
        assertTrue(p.isSameAs(built));
    }

    @Test
    public void missingStaleAndUnnamedFilesDoNotLoad() throws Exception {
        save("old.json");
        listen();
        // The file is older than the 1 ms maximum age given with its load.
        Thread.sleep(20);
        Host.app().startService(request("LOAD", "missing.json"));
        Host.app().startService(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        // An empty name ends in ERROR:ERROR_LOADING rather than NOT_FOUND.
        Host.app().startService(request("LOAD", ""));
        Host.run();
        // The results arrive in request order because the worker handles the requests one at a
        // time.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE", "ERROR:ERROR_LOADING"), got);
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        save("p.json");
        listen();
        Audio202225_PlaylistManager m = Host.service(Audio202225_PlaylistManager.class);
        Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        // The worker is held so the cancel arrives while the load and the expansion wait for it.
        shadowOf((Looper) f.get(m)).pause();
        // onStartCommand is called directly, with startIds 100 to 102. While the looper is paused,
        // LOAD and EXPAND only wait in its queue.
        m.onStartCommand(request("LOAD", "p.json"), 0, 100);
        m.onStartCommand(request("EXPAND", "p.json"), 0, 101);
        m.onStartCommand(request("CANCEL", null), 0, 102);
        shadowOf((Looper) f.get(m)).unPause();
        Host.run();
        // CANCEL was sent last, yet both earlier jobs report cancelled, so the cancel has to reach
        // the manager before its worker runs them.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), got);
    }
}
