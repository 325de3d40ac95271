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

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = "com.galnozo.murottalulinnuhamp3.";
    static final String EXTRA = P + "PlaylistManager.extra.";
    final List<Intent> got = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "Audio202225.PlaylistManager.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    static Intent request(String action, String filename) {
        return new Intent(P + "Audio202225.PlaylistManager.action." + action, null, Host.app(),
                Audio202225_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /** The received broadcasts as "ACTION" or "ERROR:STATUS". */
    List<String> results() {
        List<String> r = new ArrayList<>();
        for (Intent i : got) {
            String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            r.add(a.equals("ERROR") || a.equals("PLAYLIST_NOT_LOADED") ? a + ":" + i.getStringExtra(EXTRA + "STATUS") : a);
        }
        got.clear();
        return r;
    }

    static Playlist saved(String filename) {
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
        Playlist p = saved("p.json");
        Audio202225_PlaylistManager.setCurrentPlaylist(null);
        Host.app().startService(request("LOAD", "p.json"));
        Host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), results());
        Playlist loaded = Audio202225_PlaylistManager.getCurrentPlaylist();
        assertEquals(p.items, loaded.items);
        assertTrue(loaded.isSameAs(p));
    }

    @Test
    public void expandsTheTrackArrays() {
        Context c = Host.app();
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(c);
        b.folder = "Audio202225/playlist_677390_504518_202225";
        Playlist empty = b.build();
        Audio202225_PlaylistManager.setCurrentPlaylist(empty);
        c.startService(request("EXPAND", "")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio202225_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio202225_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio202225_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio202225_track_types));
        Host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), results());
        Playlist p = Audio202225_PlaylistManager.getCurrentPlaylist();
        String[] files = c.getResources().getStringArray(R.array.Audio202225_track_files);
        String[] titles = c.getResources().getStringArray(R.array.Audio202225_track_titles);
        assertEquals(files.length, p.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], p.getItem(i).url);
            assertEquals(titles[i], p.getItem(i).title);
        }
        assertEquals(empty.id, p.id);
        assertEquals(empty.folder, p.folder);
    }

    @Test
    public void missingStaleAndUnnamedFilesDoNotLoad() throws Exception {
        saved("old.json");
        JSONObject o = new JSONObject(new String(Files.readAllBytes(Host.app().getFileStreamPath("old.json").toPath()),
                StandardCharsets.UTF_8));
        o.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = Host.app().openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        }
        results();
        for (String name : new String[] {"missing.json", "old.json", ""}) {
            Host.app().startService(request("LOAD", name));
        }
        Host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE", "ERROR:ERROR_LOADING"),
                results());
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        saved("p.json");
        results();
        Audio202225_PlaylistManager m = Host.service(Audio202225_PlaylistManager.class);
        java.lang.reflect.Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        // The worker is held so the cancel arrives while the load waits for it.
        shadowOf((Looper) f.get(m)).pause();
        m.onStartCommand(request("LOAD", "p.json"), 0, 100);
        m.onStartCommand(request("CANCEL", null), 0, 101);
        shadowOf((Looper) f.get(m)).unPause();
        Host.run();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), results());
    }
}
