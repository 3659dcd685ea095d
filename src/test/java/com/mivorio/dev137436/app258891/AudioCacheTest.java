/*
 * Tests AudioCacheService, bound through AppServices, against a loopback HttpServer that serves
 * 40000 seeded random bytes. The server chooses content type and status from words in the path and
 * holds "slow" paths halfway until release counts down. setUp records every AudioCache and
 * FileDownloader broadcast. Each test starts the service with intents through send, then await
 * drives AppServices.waitFor until a matching broadcast is recorded and removes it, so repeated
 * awaits of one action each consume one broadcast. Some checks call the bound instance directly,
 * and one builds a second service instance to load a saved cache map.
 */
package com.mivorio.dev137436.app258891;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.mivorio.dev137436.app258891.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the actions and the extra keys, for example P + "extra.FROM_URI".
     */
    static final String P = "com.mivorio.dev137436.app258891.";
    final AppServices services = new AppServices();
    final Context app = services.app;
    List<Intent> got;
    /**
     * Held at 1 so that a slow response waits; tearDown counts it down so handler threads do not
     * sit out the 10-second wait.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final byte[] audio = new byte[40000];
    HttpServer server;
    AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        new Random(1).nextBytes(audio);
        // Port 0 takes a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a slow response blocked on the latch does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.contains("portal") ? "text/HTML; charset=UTF-8" : "audio/mpeg");
            // The declared length is always 40000 and the body goes in two 20000-byte halves, so
            // the client sees part of the file before a slow response continues; a "missing" path
            // still sends the body, but with status 404.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 20000);
                out.flush();
                if (path.contains("slow")) release.await(10, TimeUnit.SECONDS);
                out.write(audio, 20000, 20000);
            } catch (IOException | InterruptedException e) {
                // An IOException, such as the client closing after a cancel, just closes the
                // exchange.
                exchange.close();
            }
        });
        server.start();
        List<String> actions = new ArrayList<>();
        // Each of these ten names is recorded under both prefixes, twenty actions in all.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED",
                "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            actions.add(P + "AudioCache.broadcast." + action);
            actions.add(P + "FileDownloader.broadcast." + action);
        }
        // Recording starts before the bind, so no broadcast sent while binding is missed.
        got = services.record(actions.toArray(new String[0]));
        cache = services.bound(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void send(String action, String extra, String value) {
        // Robolectric only queues the start; AppServices.deliverStarted, run by waitFor, hands it
        // to the service.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    List<Intent> got(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : got) if (intent.getAction().equals(P + action)) found.add(intent);
        return found;
    }

    /** Waits for the broadcast whose extra has the value, and takes it from those received. */
    Intent await(String action, String extra, String value) {
        // A one-slot array lets the lambda store what it finds; when several match, the last in
        // arrival order is taken.
        Intent[] match = new Intent[1];
        services.waitFor(action + " " + value, () -> {
            for (Intent intent : got(action)) {
                if (value.equals(intent.getStringExtra(P + "extra." + extra))) match[0] = intent;
            }
            return match[0] != null;
        });
        // Removing the match lets a later await of the same action, as in cancelsRunningDownload,
        // wait for a new broadcast.
        got.remove(match[0]);
        return match[0];
    }

    String download(String uri) {
        send("DOWNLOAD", "FROM_URI", uri);
        return await("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadsToCacheThenAnswersAlreadyInCache() throws IOException {
        String uri = url("episode-1.mp3");
        String path = download(uri);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, cache.getPath(uri));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        // DOWNLOADING came before DOWNLOADED but is still in the record, so awaiting it now
        // returns at once with the same path.
        assertEquals(path, await("AudioCache.broadcast.DOWNLOADING", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        List<Intent> progress = got("FileDownloader.broadcast.PROGRESS");
        Intent last = progress.get(progress.size() - 1);
        // More than one PROGRESS, the last reporting all 40000 bytes of 40000.
        assertTrue(progress.size() > 1);
        assertEquals(audio.length, last.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, last.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // FileDownloader's DOWNLOADING must precede its first PROGRESS in the record.
        assertTrue(got.indexOf(got("FileDownloader.broadcast.DOWNLOADING").get(0)) < got.indexOf(progress.get(0)));

        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheState.READY, cache.getStatus(uri));

        // A cancel naming another download is not queued as a download; a forced download replaces the file.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url("episode-2.mp3")));
        // Shrinks the cached file to one byte, so matching all bytes later proves the forced
        // download rewrote it.
        Files.write(new File(path).toPath(), new byte[1]);
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.OVERWRITE", true));
        await("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // No FileDownloader ERROR came at any point in this test.
        assertTrue(got("FileDownloader.broadcast.ERROR").isEmpty());
    }

    @Test
    public void unacceptableTypeOrHttpErrorEndsInError() {
        // Each case pairs a path with the exact ERROR_MESSAGE expected from both services.
        String[][] cases = {{"portal.mp3", "Unacceptable content-type."}, {"missing.mp3", "HTTP 404 Not Found"}};
        for (String[] c : cases) {
            String uri = url(c[0]);
            // Counted first, so the check below demands exactly one new AudioCache ERROR per case.
            int errors = got("AudioCache.broadcast.ERROR").size();
            send("DOWNLOAD", "FROM_URI", uri);
            Intent error = await("FileDownloader.broadcast.ERROR", "FROM_URI", uri);
            assertEquals(c[1], error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(errors + 1, got("AudioCache.broadcast.ERROR").size());
            assertEquals(c[1], await("AudioCache.broadcast.ERROR", "FROM_URI", uri).getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheState.ERROR, cache.getStatus(uri));
            assertFalse(cache.isDownloaded(uri));
            // getPath still answers after an error, but no file exists there.
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        assertTrue(got("FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelsRunningDownload() {
        // The server sends 20000 bytes for this path, then waits on release.
        String uri = url("slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // A PROGRESS broadcast shows the download is midway, blocked on the server.
        services.waitFor("first bytes", () -> !got("FileDownloader.broadcast.PROGRESS").isEmpty());
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));
        // Cancelled on the bound instance directly, not through an intent.
        cache.cancelDownload(uri);
        await("FileDownloader.broadcast.CANCELLED", "FROM_URI", uri);
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        // Letting the server finish must bring a second CANCELLED and leave the status, the file
        // and the DOWNLOADED record as they were.
        release.countDown();
        await("FileDownloader.broadcast.CANCELLED", "FROM_URI", uri);
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertTrue(got("FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void deletesDownloadedFileOrReportsFailure() {
        String uri = url("episode-1.mp3");
        String path = download(uri);
        send("DELETE", "FROM_URI", uri);
        assertEquals(path, await("AudioCache.broadcast.DELETED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheState.READY, cache.getStatus(uri));

        // The cached path is set to a directory that holds a child; the test expects the delete to
        // fail with unable_to_delete_file, leaving the directory and the downloaded flag.
        File dir = new File(cache.getAudioCacheDir(), "full");
        assertTrue(new File(dir, "part").mkdirs());
        String other = url("episode-2.mp3");
        cache.setDownloaded(other, true);
        cache.setPath(other, dir.getPath());
        send("DELETE", "FROM_URI", other);
        Intent error = await("AudioCache.broadcast.ERROR", "FROM_URI", other);
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(dir.exists());
        assertTrue(cache.isDownloaded(other));
    }

    @Test
    public void savesCacheMapAndLoadsItInNewService() {
        String uri = url("episode-1.mp3");
        // a.dat saves progress 40 and PAUSED; b.dat saves the same entry with progress 7.
        cache.setDownloaded(uri, true);
        cache.setPath(uri, "/cache/episode-1.mp3");
        cache.setProgressStatus(uri, 40, CacheState.PAUSED);
        send("SAVE_CACHE", "FILENAME", "a.dat");
        await("AudioCache.broadcast.SAVED", "FILENAME", "a.dat");
        cache.setProgress(uri, 7);
        send("SAVE_CACHE", "FILENAME", "b.dat");
        await("AudioCache.broadcast.SAVED", "FILENAME", "b.dat");

        // A second instance built outside AppServices, so its commands are handed to
        // onStartCommand directly.
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "a.dat"), 0, 1);
        await("AudioCache.broadcast.LOADED", "FILENAME", "a.dat");
        assertTrue(loaded.isDownloaded(uri));
        assertEquals("/cache/episode-1.mp3", loaded.getPath(uri));
        assertEquals(40, loaded.getProgress(uri));
        assertEquals(CacheState.PAUSED, loaded.getStatus(uri));

        // Selecting b.dat saves the map under a.dat and loads b.dat's progress 7; reselecting
        // a.dat then gives back the 55 set here.
        loaded.setProgress(uri, 55);
        loaded.selectFile("b.dat");
        await("AudioCache.broadcast.SAVED", "FILENAME", "a.dat");
        await("AudioCache.broadcast.LOADED", "FILENAME", "b.dat");
        assertEquals(7, loaded.getProgress(uri));
        loaded.selectFile("a.dat");
        await("AudioCache.broadcast.LOADED", "FILENAME", "a.dat");
        assertEquals(55, loaded.getProgress(uri));
    }

    @Test
    public void withoutNetworkOrUriDownloadAndDeleteChangeNothing() throws IOException {
        String uri = url("episode-1.mp3");
        File file = new File(app.getFilesDir(), "episode-1.mp3");
        assertTrue(file.createNewFile());
        cache.setDownloaded(uri, true);
        cache.setPath(uri, file.getPath());
        // Delivers any start left from setUp, so the peek below sees only what these calls queue.
        services.deliverStarted();
        // An empty uri makes both calls return false.
        assertFalse(cache.download("", false, false));
        assertFalse(cache.delete(""));
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network makes the service see no connection.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String other = url("episode-2.mp3");
        assertFalse(cache.download(other, false, false));
        assertFalse(cache.delete(uri));
        assertNull(shadowOf(services.app).peekNextStartedService());
        // An always-true condition runs one pass of delivery and main-thread idling.
        services.waitFor("idle", () -> true);
        assertFalse(cache.hasItem(other));
        assertTrue(file.exists());
        assertTrue(cache.isDownloaded(uri));
        // The file, its entry and the broadcast record are all untouched.
        assertTrue(got.isEmpty());
    }

    @Test
    public void cacheMapRules() throws IOException {
        String uri = url("episode-1.mp3");
        // Setting PAUSED twice, once with progress 12, yields exactly one STATUS_CHANGE, carrying
        // the status name and the uri as FILE.
        cache.setStatus(uri, CacheState.PAUSED);
        cache.setProgressStatus(uri, 12, CacheState.PAUSED);
        services.waitFor("status", () -> true);
        assertEquals(1, got("AudioCache.broadcast.STATUS_CHANGE").size());
        assertEquals("PAUSED", got.get(0).getStringExtra(P + "extra.STATUS"));
        assertEquals(uri, got.get(0).getStringExtra(P + "extra.FILE"));

        // A five-byte file that the service cannot load as a map; the test expects one ERROR, with
        // the progress of 12 kept.
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "damaged.dat"))) {
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        cache.selectFile("damaged.dat");
        services.waitFor("error", () -> got("AudioCache.broadcast.ERROR").size() == 1);
        assertEquals(12, cache.getProgress(uri));

        // A round trip through a Parcel: write, rewind to position 0, then read back through
        // CREATOR.
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(uri, "/cache/a.mp3");
        map.setProgressStatus(uri, 3, CacheState.STOPPED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("/cache/a.mp3", copy.getPath(uri));
        assertEquals(3, copy.getProgress(uri));
        assertEquals(CacheState.STOPPED, copy.getStatus(uri));

        assertEquals("Downloading", CacheState.DOWNLOADING.getLabel(app));
        assertEquals("Error", CacheState.ERROR.getLabel(app));
    }
}
