/*
 * Runs AudioCacheService against a local HTTP server on a loopback port, then checks the cached
 * files, the status of each URL and the broadcasts the service sends. setUp starts the server and
 * registers a receiver that records the last dotted segment of each cache broadcast in got. Each
 * test sends DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE intents through Host. Host delivers them
 * to the one live service instance and idles until nothing is queued, so the assertions read
 * settled files, statuses and broadcasts. hits counts server requests, so a test can tell whether
 * a URL was fetched again.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.galnozo.murottalulinnuhamp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The download cache as the app drives it: intents to AudioCacheService and its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the action, broadcast and extra names. Each request and filter appends its
     * own suffix, so these suffixes must match the names the service uses.
     */
    static final String P = "com.galnozo.murottalulinnuhamp3.";
    /**
     * Body served for every path outside /page. The download test compares the cached file with it
     * byte for byte.
     */
    static final byte[] MP3 = {(byte) 0xff, (byte) 0xfb, 0x10, 0x00, 1, 2, 3};
    final List<String> got = new ArrayList<>();
    HttpServer server;
    /**
     * Incremented on the server's thread for each request, and read only after Host.run has
     * returned.
     */
    int hits;
    String mp3;
    String html;
    AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            // Paths under /page get an HTML body and an HTML content type even though their URL
            // still ends in .mp3. The two test URLs therefore differ in what the server answers,
            // not in their extension.
            boolean page = exchange.getRequestURI().getPath().startsWith("/page");
            byte[] body = page ? "<html></html>".getBytes() : MP3;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body length is sent before the body itself, so the client receives a
            // fixed-length response; close then ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        mp3 = base + "/surah/001.mp3";
        html = base + "/page/002.mp3";
        IntentFilter filter = new IntentFilter();
        // Only these six broadcasts are recorded. Any other action the service sends never reaches
        // got, so it cannot change an assertion.
        for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps only the text after the last dot; for example, the action ending in
                // AudioCache.broadcast.DOWNLOADED is recorded as DOWNLOADED.
                got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // This is the same instance that Host hands the started intents to, so its queries see the
        // results of every send.
        svc = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Explicit intent to AudioCacheService, whose action is the suffix appended to the
     * AudioCache.action. prefix.
     */
    static Intent request(String action) {
        return new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class);
    }

    /**
     * startService only records the intent; Host.run delivers it and runs the loopers until the
     * service has settled.
     */
    void send(Intent intent) {
        Host.app().startService(intent);
        Host.run();
    }

    @Test
    public void downloadLandsInTheCache() throws Exception {
        send(request("DOWNLOAD").putExtra(P + "extra.FROM_URI", mp3));
        File file = new File(svc.getFilePath(mp3));
        assertArrayEquals(MP3, Files.readAllBytes(file.toPath()));
        // No file may remain at the temp path once the download has finished.
        assertFalse(new File(svc.getTempPath(mp3)).exists());
        assertTrue(svc.isDownloaded(mp3));
        assertEquals(CacheStatus.DOWNLOADED, svc.getStatus(mp3));
        assertEquals(List.of("DOWNLOADED"), got);
    }

    @Test
    public void deleteRemovesTheFile() {
        send(request("DOWNLOAD").putExtra(P + "extra.FROM_URI", mp3));
        send(request("DELETE").putExtra(P + "extra.FROM_URI", mp3));
        assertFalse(new File(svc.getFilePath(mp3)).exists());
        assertFalse(svc.isDownloaded(mp3));
        // A deleted URL reports READY, not DOWNLOADED.
        assertEquals(CacheStatus.READY, svc.getStatus(mp3));
        assertEquals(List.of("DOWNLOADED", "DELETED"), got);
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        send(request("DOWNLOAD").putExtra(P + "extra.FROM_URI", mp3));
        // html is marked PAUSED at 40 without ever being downloaded, so the save must also keep
        // items that have no file.
        svc.setItemStatus(html, 40, CacheStatus.PAUSED);
        send(request("SAVE_CACHE").putExtra(P + "extra.FILENAME", "c.dat"));
        // A second instance that Host does not hold, so the load has only the saved file to go on.
        // Its onStartCommand is called directly, and Host.run just drains the loopers.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(request("LOAD_CACHE").putExtra(P + "extra.FILENAME", "c.dat"), 0, 1);
        Host.run();
        // LOAD_CACHE keeps the filename it was given as defaultFileName.
        assertEquals("c.dat", fresh.defaultFileName);
        assertTrue(fresh.isDownloaded(mp3));
        assertEquals(CacheStatus.DOWNLOADED, fresh.getStatus(mp3));
        assertFalse(fresh.isDownloaded(html));
        assertEquals(CacheStatus.PAUSED, fresh.getStatus(html));
        assertEquals(40, fresh.getCacheItem(html).progress);
        // The only broadcast from the fresh instance is LOADED; the first two entries came from
        // the live service.
        assertEquals(List.of("DOWNLOADED", "SAVED", "LOADED"), got);
        // On a device the map crosses processes as a Parcel.
        Parcel parcel = Parcel.obtain();
        // The loaded cache is written to a Parcel and read back as an AudioCacheMap, to show that
        // both the DOWNLOADED and the PAUSED entries survive.
        parcel.writeParcelable((AudioCacheMap) fresh.cache, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader(), AudioCacheMap.class);
        assertTrue(copy.isDownloaded(mp3));
        assertEquals(CacheStatus.PAUSED, copy.getStatus(html));
    }

    @Test
    public void htmlAnswerIsAnError() {
        send(request("DOWNLOAD").putExtra(P + "extra.FROM_URI", html));
        assertEquals(CacheStatus.ERROR, svc.getStatus(html));
        assertFalse(svc.isDownloaded(html));
        assertFalse(new File(svc.getFilePath(html)).exists());
        // A rejected answer leaves neither the final file nor the temp file behind.
        assertFalse(new File(svc.getTempPath(html)).exists());
        assertEquals(List.of("ERROR"), got);
    }

    @Test
    public void cachedFileIsNotFetchedAgain() {
        send(request("DOWNLOAD").putExtra(P + "extra.FROM_URI", mp3));
        send(request("DOWNLOAD").putExtra(P + "extra.FROM_URI", mp3));
        // The server is asked only once: the second DOWNLOAD is answered with ALREADY_IN_CACHE,
        // and the status stays at READY.
        assertEquals(1, hits);
        assertEquals(CacheStatus.READY, svc.getStatus(mp3));
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), got);
    }

    @Test
    public void noConnectionQueuesNothing() {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, startDownload refuses at once: it returns false, records no
        // item and starts no service.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(svc.startDownload(mp3, false, false));
        assertFalse(svc.hasItem(mp3));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void missingFileLoadsAsAnEmptyCache() {
        // Loading a file that does not exist still sets defaultFileName and sends LOADED, and
        // leaves the cache empty.
        send(request("LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.dat"));
        assertEquals("none.dat", svc.defaultFileName);
        assertFalse(svc.hasItem(mp3));
        assertEquals(List.of("LOADED"), got);
    }
}
