/*
 * Robolectric tests of the audio screen's per-track context menu. Each test builds the menu for
 * one playlist row and picks an entry by its title string. It then checks the result: the fields
 * of the info dialog, the ringtone, notification and alarm defaults written through a fake media
 * provider, or the share intent. Setup registers services, makes asset descriptors tell apart by
 * offset, and serves a stats page on a loopback HttpServer whose body a test may swap. It
 * registers the fake provider and only then opens the screen. Dialog checks come in pairs: the
 * progress dialog before Host.run() and the finished result after it.
 */
package com.galnozo.murottalulinnuhamp3;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.*;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.*;
import java.util.*;

/** The audio screen's track context menu: track info, ringtone-style sounds and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackMenuTest {

    /** The "media" provider: keeps the rows inserted. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * Keeps rows in insert order and returns the given uri with the row's 1-based index
         * appended, so the first insert gets id 1, the second id 2;
         * setsRingtoneNotificationAndAlarm relies on these ids.
         */
        public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        public String getType(Uri uri) { return "audio/mpeg"; }
        public int delete(Uri uri, String w, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
        public Cursor query(Uri uri, String[] p, String w, String[] a, String o) { return null; }
    }

    /**
     * Served at /7.html and read on the server's thread while the test thread may replace it,
     * hence volatile. The live test shows how the fields are rendered: 5 listeners, 12 peak, 100
     * max, 4 unique, 128 kbps, and the last field as song title.
     */
    private volatile String page = "<body>5,1,12,100,4,128,Some Song</body>";
    private HttpServer server;
    private String stream;
    private Audio202225 screen;
    private Media media;

    @Before
    public void openScreen() throws Exception {
        Host.bindable(AudioService.class, "com.galnozo.murottalulinnuhamp3.audio.action.START");
        Host.bindable(AudioCacheService.class, null);
        ShadowEnvironment.setExternalStorageState("mounted");
        // The screen opens its own descriptor of an asset: tell them apart by offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Port 0 takes any free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", x -> {
            // A length of 0 sends the body chunked, so its size need not be known first; close()
            // ends it.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(page.getBytes("UTF-8"));
            x.close();
        });
        server.start();
        // Only the bound port is known before this point; /stream itself is never served, but the
        // live track's stats come from /7.html on the same host.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // The authority "media" is the one MediaStore's content uris use, so the screen's inserts
        // into MediaStore.Audio.Media land in rows here.
        media = Robolectric.buildContentProvider(Media.class).create("media").get();
        // Opened last, so the provider, server and descriptor transform are in place when the
        // screen starts.
        screen = Audio202225Test.open();
    }

    @After
    public void stopServer() { server.stop(0); }

    /**
     * Builds a fresh context menu for the row at index through the screen's own onCreateTrackMenu
     * and returns the item whose title matches the string resource. It returns null when no item
     * matches, which is how a test sees that an entry was left out.
     */
    private MenuItem entry(int index, int title) {
        Menu menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackMenu((ContextMenu) menu, index);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) return menu.getItem(i);
        return null;
    }

    /**
     * Selects the entry as if tapped and requires the screen to report it handled.
     */
    private void pick(int index, int title) {
        assertTrue(screen.onContextItemSelected(entry(index, title)));
    }

    /**
     * Appends straight to the list behind the rows' adapter and returns the new index (size minus
     * one), so with n bundled tracks the first added one is row n.
     */
    private int add(String title, AudioItem.Kind kind, String url) {
        AudioItem item = new AudioItem();
        item.title = title; item.kind = kind; item.url = url;
        List<AudioItem> items = ((PlaylistAdapter) Audio202225Test.rows(screen).getAdapter()).playlist.items;
        items.add(item);
        return items.size() - 1;
    }

    /** The info dialog of that track; the progress dialog shows until the tags are read. */
    private Dialog info(int index) {
        screen.removeDialog(Audio202225.TRACK_INFO_DIALOG); // Robolectric prepares a managed dialog only when it makes it.
        pick(index, R.string.audio_context_menu_track_info);
        Dialog progress = shadowOf(screen).getDialogById(Audio202225.TRACK_INFO_PROGRESS_DIALOG);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Runs the pending tag reading; by its return the progress dialog must be gone and the
        // info dialog shown.
        Host.run();
        assertNull(shadowOf(screen).getDialogById(Audio202225.TRACK_INFO_PROGRESS_DIALOG)); // Robolectric's removeDialog does not dismiss.
        Dialog dialog = shadowOf(screen).getDialogById(Audio202225.TRACK_INFO_DIALOG);
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    /** A field's text, null when hidden. */
    private static String text(Dialog dialog, int id) {
        // Any visibility other than VISIBLE, INVISIBLE included, gives null.
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        // Requires exactly GONE, so an INVISIBLE field fails here even though text() would give
        // null for it.
        for (int id : ids) assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
    }

    @Test
    public void infoOfBundledTracks() throws Exception {
        // The descriptor is opened only to build the key the screen's retriever will look up. With
        // the transform from openScreen the key is "asset@" plus the start offset, so the screen's
        // own descriptor of the same asset matches.
        var fd = screen.getAssets().openFd("Audio202225/playlist_677390_504518_202225/track1.mp3");
        var source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Closing is fine at once: the key is built from the offset alone.
        fd.close();
        addMetadata(source, METADATA_KEY_TITLE, "Tagged title");
        addMetadata(source, METADATA_KEY_ARTIST, "Tagged artist");
        addMetadata(source, METADATA_KEY_YEAR, "2019");
        Dialog dialog = info(0);
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("Tagged artist", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // No album tag was added and the track is not live, so the album group and the stream text
        // stay GONE.
        assertHidden(dialog, R.id.album_heading, R.id.album_line, R.id.album_text, R.id.shoutcast_text);

        View decor = dialog.getWindow().getDecorView();
        // Height spec 0 is UNSPECIFIED, so the dialog takes its natural height at an exact 480 px
        // width.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        decor.layout(0, 0, 480, decor.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(480, decor.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // Drawn with native graphics into a PNG under target/screenshots; nothing is asserted on
        // the image.
        decor.draw(new Canvas(bitmap));
        new File("target/screenshots").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screenshots/track-info.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // An asset that cannot be opened still gives the dialog, with the track's title.
        dialog = info(add("Lost track", AudioItem.Kind.LOCAL, "missing.mp3"));
        assertEquals("Lost track", text(dialog, R.id.title_text));
        // Only the title falls back to the playlist title; the other tag fields stay hidden.
        assertHidden(dialog, R.id.artist_text, R.id.album_text, R.id.year_text);
    }

    @Test
    public void infoOfRemoteFilesAndLiveStreams() {
        String url = stream.replace("stream", "song.mp3");
        // Tags for a remote file are keyed by its url, here .../song.mp3, which is never fetched
        // from the server.
        addMetadata(DataSource.toDataSource(url, new HashMap<>()), METADATA_KEY_ALBUM, "Remote Album");
        Dialog dialog = info(add("Remote", AudioItem.Kind.REMOTE, url));
        // With no title tag, a remote file shows "(no title)" instead of its playlist title
        // "Remote".
        assertEquals("(no title)", text(dialog, R.id.title_text));
        assertEquals("Remote Album", text(dialog, R.id.album_text));
        assertHidden(dialog, R.id.artist_text, R.id.year_text);

        int live = add("Live radio", AudioItem.Kind.LIVE, stream);
        dialog = info(live);
        String n = System.getProperty("line.separator");
        // The live title is the playlist title, a blank line and the page's song title, joined by
        // the platform line separator.
        assertEquals("Live radio" + n + n + "Some Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + n + "Listeners: 5 (4 unique)" + n + "Peak listeners: 12" + n
                + "Max listeners: 100" + n + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertHidden(dialog, R.id.artist_text, R.id.album_text, R.id.year_text);

        // A page that cannot be parsed gives TrackMetadata.empty(): no stream data.
        page = "<body>5,1,x,100,4,128,Song</body>";
        // Same live row again; the server now serves the changed page.
        dialog = info(live);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        // The heading and divider hide along with the text.
        assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void infoComesBackOnAScreenRecreatedWhileItsPlaylistLoads() throws Exception {
        // Leaves the progress dialog up with its tag reading not yet run, so the state is saved
        // mid-task.
        pick(0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(screen, state);
        // Robolectric's showDialog keeps no managed dialogs, so the bundle gets the entry a device saves.
        Bundle dialogs = new Bundle();
        // Keys follow the framework's saved-dialog layout: an ids array plus one bundle per id
        // under "android:dialog_" and the id, all under "android:savedDialogs".
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", shadowOf(screen).getDialogById(Audio202225.TRACK_INFO_PROGRESS_DIALOG).onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        // Mode 0 is MODE_PRIVATE; this creates an empty playlist file in the app's files directory
        // before the recreation.
        screen.openFileOutput("Audio202225_playlist.json", 0).close();
        // setup(state) passes the bundle to create, restoreInstanceState and postCreate, so the
        // saved dialog entry is offered to the new screen.
        Audio202225 recreated = Robolectric.buildActivity(Audio202225.class).setup(state).get();
        Host.run();
        // The info dialog must show on the recreated screen, not only on the old one.
        Dialog dialog = shadowOf(recreated).getDialogById(Audio202225.TRACK_INFO_DIALOG);
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() {
        ShadowTelephonyManager phone = shadowOf(screen.getSystemService(TelephonyManager.class));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With PHONE_TYPE_NONE the ringtone entry is left out of the menu.
        assertNull(entry(0, R.string.audio_context_menu_ringtone));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
        // Row i gets sound i: track1 as ringtone, track2 as notification and track3 as alarm. Each
        // pass inserts one row, so row i is rows.get(i) with id i + 1.
        for (int i = 0; i < 3; i++) {
            pick(i, titles[i]);
            Host.run();
            ContentValues row = media.rows.get(i);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            // The copy keeps the asset's file name and its full length of 6272 bytes.
            assertEquals("track" + (i + 1) + ".mp3 6272", copy.getName() + " " + copy.length());
            assertTrue(row.getAsBoolean(flags[i]));
            // RingtoneManager's types are 1, 2 and 4.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, 1 << i));
            List<Intent> sent = shadowOf(screen.getApplication()).getBroadcastIntents();
            // Only the latest broadcast is checked, and by its action suffix.
            assertTrue(sent.get(sent.size() - 1).getAction().endsWith("SetRingtoneService.RINGTONE_SET"));
        }
    }

    @Test
    public void sharesTheTrackOfTheRow() {
        pick(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // EXTRA_TEXT is the fixed phrase, then row 1's title and file name.
        assertEquals(Intent.ACTION_SEND + " Listening to Second track track2.mp3",
                share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundsNeedWriteSettingsAndNoLiveStream() {
        ShadowAppOpsManager ops = shadowOf(screen.getSystemService(AppOpsManager.class));
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS, app = screen.getPackageName();
        // Errored WRITE_SETTINGS for this app's uid means write-settings is not granted, so
        // picking a sound asks first.
        ops.setMode(op, android.os.Process.myUid(), app, AppOpsManager.MODE_ERRORED);
        shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        pick(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run();
        // Declined: nothing starts, and a grant coming back later finds no request.
        assertNull(shadowOf(screen).getNextStartedActivity());
        ops.setMode(op, android.os.Process.myUid(), app, AppOpsManager.MODE_ALLOWED);
        // A late OK result after the op is allowed must still start nothing, since the declined
        // request left nothing pending.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
        Host.run();
        // Neither the alarm default nor any provider row was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());

        // A live stream cannot become a sound: a toast names the sound kind and no service starts.
        pick(add("Live radio", AudioItem.Kind.LIVE, stream), R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }
}
