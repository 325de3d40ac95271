package com.galnozo.murottalulinnuhamp3;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.*;
import java.util.*;

/** The audio screen's track context menu: info, ringtone-style sounds and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackMenuTest {

    /** The "media" provider: keeps what is inserted. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    private static final String FOLDER = "Audio202225/playlist_677390_504518_202225/";
    private volatile String page = "<html><body>5,1,12,100,4,128,Some Song</body></html>";
    private HttpServer server;
    private String base;
    private Audio202225 screen;
    private Media media;

    @Before
    public void openScreen() throws Exception {
        Host.bindable(AudioService.class, "com.galnozo.murottalulinnuhamp3.audio.action.START");
        Host.bindable(AudioCacheService.class, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen opens its own descriptor of the asset: key descriptors by their offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        media = Robolectric.buildContentProvider(Media.class).create("media").get();
        screen = Audio202225Test.open();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Builds the track's context menu and picks the entry of that title, then lets everything run. */
    private void pick(int index, int title) {
        MenuItem item = entry(index, title);
        assertNotNull(screen.getString(title), item);
        assertTrue(screen.onContextItemSelected(item));
    }

    private MenuItem entry(int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackMenu(menu, index);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) return menu.getItem(i);
        return null;
    }

    private int add(String title, AudioItem.Kind kind, String url) {
        AudioItem item = new AudioItem();
        item.title = title;
        item.kind = kind;
        item.url = url;
        Playlist playlist = ((PlaylistAdapter) Audio202225Test.rows(screen).getAdapter()).playlist;
        playlist.items.add(item);
        return playlist.size() - 1;
    }

    /** Shows the info dialog of that track, checking the progress dialog on the way. */
    private Dialog info(int index) {
        pick(index, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Host.run();
        System.err.println("DBG " + progress.isShowing() + " " + shadowOf(progress).hasBeenDismissed() + " " + progress.getWindow().isDestroyed()+" "+progress.getWindow().getDecorView().getParent());
        assertFalse(progress.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
    }

    @Test
    public void infoOfABundledTrackShowsItsTags() throws Exception {
        AssetFileDescriptor fd = screen.getAssets().openFd(FOLDER + "track1.mp3");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Al-Fatiha");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "A Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");

        Dialog dialog = info(0);
        assertEquals("Al-Fatiha", text(dialog, R.id.title_text));
        assertEquals("A Reciter", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertHidden(dialog, R.id.album_heading, R.id.album_line, R.id.album_text, R.id.shoutcast_text);

        View decor = dialog.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, 480, decor.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(480, decor.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screenshots").mkdirs();
        try (OutputStream out = new FileOutputStream("target/screenshots/track-info.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The album comes in too when the track has one.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Juz Amma");
        assertEquals("Juz Amma", text(info(0), R.id.album_text));
    }

    @Test
    public void infoOfALiveItemShowsTheStreamAndItsListeners() throws Exception {
        int live = add("Quran Radio", AudioItem.Kind.LIVE, base + "/stream");
        Dialog dialog = info(live);
        String n = System.getProperty("line.separator");
        assertEquals("Quran Radio" + n + n + "Some Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + n + "Listeners: 5 (4 unique)" + n + "Peak listeners: 12" + n
                + "Max listeners: 100" + n + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertHidden(dialog, R.id.artist_text, R.id.album_text, R.id.year_text);

        // A page that does not parse gives no stream data.
        page = "<html><body>5,1,twelve,100,4,128,Some Song</body></html>";
        assertSame(TrackMetadata.empty(), new TrackMetadataLoader(null).load(base + "/stream"));
        dialog = info(live);
        assertEquals("Quran Radio", text(dialog, R.id.title_text));
        assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void infoOfARemoteFileAndOfAMissingAsset() throws Exception {
        String url = base + "/song.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Remote Song");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Remote Album");
        Dialog dialog = info(add("Remote", AudioItem.Kind.REMOTE, url));
        assertEquals("Remote Song", text(dialog, R.id.title_text));
        assertEquals("Remote Album", text(dialog, R.id.album_text));
        assertHidden(dialog, R.id.artist_text, R.id.year_text);

        dialog = info(add("Lost track", AudioItem.Kind.LOCAL, "missing.mp3"));
        assertEquals("Lost track", text(dialog, R.id.title_text));
        assertHidden(dialog, R.id.artist_text, R.id.album_text, R.id.year_text);
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() throws Exception {
        ShadowTelephonyManager phone = shadowOf(screen.getSystemService(TelephonyManager.class));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, R.string.audio_context_menu_ringtone));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < 3; i++) {
            pick(i, titles[i]);
            Host.run();
            assertEquals(i + 1, media.rows.size());
            ContentValues row = media.rows.get(i);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("track" + (i + 1) + ".mp3", copy.getName());
            assertEquals(6272, copy.length());
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
            List<Intent> sent = shadowOf(screen.getApplication()).getBroadcastIntents();
            assertEquals("com.galnozo.murottalulinnuhamp3.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        }
    }

    @Test
    public void sharesTheTrackOfTheRow() {
        pick(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Second track track2.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundsNeedWriteSettingsAndNoLiveStream() throws Exception {
        ShadowAppOpsManager ops = shadowOf(screen.getSystemService(AppOpsManager.class));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Declined: the request is dropped, and a later grant sets nothing.
        pick(0, R.string.audio_context_menu_alarm_sound);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run();
        assertNull(shadowOf(screen).getNextStartedActivity());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
        Host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());

        // A live stream is refused.
        pick(add("Quran Radio", AudioItem.Kind.LIVE, base + "/stream"), R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }
}
