/*
 * Exercises the Podcast4900_Episode screen against a loopback HTTP server and the AudioService and
 * AudioCacheService that AppServices binds. The server serves 100000 declared bytes per track:
 * "/slow" stops after half until the release latch opens, and "/missing" answers 404.
 * ShadowMediaPlayer reports 300000 ms for every source. Each test sets the static current
 * playlist, opens a track by TRACK_INDEX, then drives clicks, options and context menus, the seek
 * bar and cache states, and reads the status and time texts. The tests check what gets played
 * (stream URL or cached path), download progress and errors, which menu items are offered in each
 * cache state, and how progress is kept between openings.
 */
package com.mivorio.dev137436.app258891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast4900EpisodeTest {
    private final AppServices s = new AppServices();
    /**
     * Holds the slow response after its first half. stop() opens it so no handler thread waits its
     * full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Playlist playlist;
    /**
     * Now truncated to whole seconds, so it survives the seconds-only pubDate format, minus three
     * days of 86400000 ms, giving "3 days ago".
     */
    private final long when = System.currentTimeMillis() / 1000 * 1000 - 3 * 86400000L;
    private Podcast4900_Episode a;
    private ActivityController<Podcast4900_Episode> c;

    @Before
    public void serve() throws IOException {
        // Port 0 takes any free port. The real port is read back to build the track URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares 100000 bytes but flushes only the first 50000 before any wait. That is
                // why a slow download shows "Downloading 50 kB of 100 kB" until released.
                exchange.sendResponseHeaders(200, 100000);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[50000]);
                    out.flush();
                    if (slow) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(new byte[50000]);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        // A pool thread per exchange, so a held slow response does not stall other tracks'
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Track indexes 0 to 3 are a.mp3, b.mp3, slow.mp3 and missing.mp3, with titles A to D.
        playlist = new Playlist.Builder("Podcast4900", "Podcast").addItems(
                new String[] {base + "a.mp3", base + "b.mp3", base + "slow.mp3", base + "missing.mp3"},
                new String[] {"A", "B", "C", "D"}, new String[] {"First", "Second", "", ""},
                new String[] {"audio", "audio", "audio", "audio"}).build();
        AudioItem b = playlist.getItem(1);
        b.pubDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(when));
        // 4000 s is 1 h, 6 min and 40 s, shown as "1:06:40".
        b.durationSeconds = 4000;
        b.author = "Ann";
        b.source = "Radio";
        Podcast4900_PlaylistManager.setCurrentPlaylist(playlist);
        // Every source reports a 300000 ms duration, shown as "5:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
        // The playlist is static, so it is cleared to keep it from leaking into other tests.
        Podcast4900_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Builds and resumes a fresh activity on the track, replacing `c` and `a`. A previous activity
     * is left as it is unless the test ends it first.
     */
    private void open(int index) {
        c = Robolectric.buildActivity(Podcast4900_Episode.class,
                new Intent(s.app, Podcast4900_Episode.class).putExtra("TRACK_INDEX", index)).setup();
        // The always-true condition is used after each step that hands work to the services, here
        // to give them a chance to bind.
        s.waitFor("the services", () -> true);
        a = c.get();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by the given time, running whatever falls due, such as the
     * time updates and the blink.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AudioService player() {
        return s.bound(AudioService.class);
    }

    private AudioCacheService cache() {
        return s.bound(AudioCacheService.class);
    }

    private String uri(int index) {
        return playlist.getItem(index).uri;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        s.waitFor("the click", () -> true);
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        s.waitFor("the menu item", () -> true);
    }

    /**
     * Rebuilds the options menu and runs the looper so visibility reflects the current cache state
     * before the menu is read.
     */
    private String options() {
        a.invalidateOptionsMenu();
        idle(0);
        return shown(shadowOf(a).getOptionsMenu());
    }

    private ContextMenuBuilder context() {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // Builds the context menu for the buttons view, the same menu pick() chooses from.
        a.onCreateContextMenu(menu, a.findViewById(R.id.buttons), null);
        return menu;
    }

    /**
     * Selects the context item with this exact title, and fails if the current state does not
     * offer it.
     */
    private void pick(String title) {
        ContextMenuBuilder menu = context();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(title)) {
                a.onContextItemSelected(menu.getItem(i));
                s.waitFor("the context item", () -> true);
                return;
            }
        }
        throw new AssertionError(title + " is not offered");
    }

    /**
     * Titles of visible items, each followed by ';', or "" when none are visible.
     */
    private static String shown(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.append(menu.getItem(i).getTitle()).append(';');
            }
        }
        return titles.toString();
    }

    private void playing(String source) {
        s.waitFor("playing", () -> player().isPlaying());
        // The expected source is the stream URL or the cache path, which tells streaming apart
        // from playing a download.
        assertEquals(DataSource.toDataSource(source), shadowOf(player().player).getDataSource());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    /**
     * One D-pad right step. The expected times fit a step of a twentieth of the duration: 4000 s /
     * 20 = 200 s gives 3:20, and 3 s + 300 s / 20 = 18 s gives 0:18.
     */
    private void seek() {
        ((SeekBar) a.findViewById(R.id.seekbar)).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(0);
    }

    @Test
    public void showsTheTrackThenPlaysItsDownloadFromTheSavedProgress() {
        open(1);
        assertEquals("B", text(R.id.title_text));
        assertEquals("2 of 4", text(R.id.track_text));
        assertEquals("3 days ago", text(R.id.date_text));
        assertEquals("Second", text(R.id.description_text));
        assertEquals("1:06:40", text(R.id.time_total));
        menu(R.id.download);
        s.waitFor("downloaded", () -> cache().isDownloaded(uri(1)));
        seek();
        assertEquals("3:20", text(R.id.time_current));
        // Destroying the activity and reopening checks that the download state and the 3:20
        // position are restored.
        c.pause().stop().destroy();

        open(1);
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals("3:20", text(R.id.time_current));
        click(R.id.play);
        playing(cache().getPath(uri(1)));
        assertEquals("Playing", text(R.id.status_text));
        // Playback starts from the saved 200000 ms, not from zero.
        assertTrue(player().getPosition() >= 200000);
    }

    @Test
    public void streamsPausesBlinksSeeksRewindsAndStops() {
        open(0);
        click(R.id.play);
        playing(uri(0));
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals("5:00", text(R.id.time_total));
        idle(3000);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        // While paused the current time blinks, hidden after 500 ms and shown again after another
        // 500.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        seek();
        assertEquals(((SeekBar) a.findViewById(R.id.seekbar)).getProgress(), player().getPosition());
        assertEquals("0:18", text(R.id.time_current));
        // Rewind sets the position back to 0.
        pick("Rewind");
        assertEquals(0, player().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        assertEquals("Streaming", text(R.id.status_text));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // After stop the status text is cleared and play is offered again.
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void playsALocalFileTappedBeforeTheServicesConnect() {
        // A file path rather than a URL, so it plays directly without streaming.
        String path = new File(s.app.getFilesDir(), "local.mp3").getPath();
        Podcast4900_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Podcast4900", "Podcast").addItems(
                new String[] {path}, new String[] {"L"}, new String[] {""}, new String[] {"audio"}).build());
        // Created and started but not resumed, and with no wait for the services, so play is
        // tapped before they connect.
        c = Robolectric.buildActivity(Podcast4900_Episode.class,
                new Intent(s.app, Podcast4900_Episode.class).putExtra("TRACK_INDEX", 0)).create().start();
        a = c.get();
        click(R.id.play);
        assertEquals("Playing", text(R.id.status_text));
        playing(path);
    }

    @Test
    public void withoutATrackIndexTheMenuOffersNoEpisodeItems() {
        // No TRACK_INDEX extra, so only the general items remain in the menu.
        c = Robolectric.buildActivity(Podcast4900_Episode.class, new Intent(s.app, Podcast4900_Episode.class)).setup();
        s.waitFor("the services", () -> true);
        a = c.get();
        assertEquals("Stop;Rewind;Share;Preferences;", options());
    }

    @Test
    public void aDownloadThatLandsWhileAnotherEpisodePlaysKeepsItsOwnProgress() {
        // Track A is 3 s into playback when B is downloaded, and B's stored progress must stay 0
        // rather than take A's position.
        open(0);
        click(R.id.play);
        playing(uri(0));
        idle(3000);
        open(1);
        menu(R.id.download);
        s.waitFor("downloaded", () -> cache().isDownloaded(uri(1)));
        assertEquals(0, cache().getProgress(uri(1)));
    }

    @Test
    public void inDownloadModeDownloadsFirstAndPlaysWhenItLands() {
        // With the download play mode, play downloads first and then plays the cached file.
        PreferenceManager.getDefaultSharedPreferences(s.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(0);
        click(R.id.play);
        playing(cache().getPath(uri(0)));
    }

    @Test
    public void showsProgressWhileDownloadingAndCancels() {
        // The slow track stays half-sent, so its progress and the cancel are seen mid-download.
        open(2);
        pick("Download");
        s.waitFor("progress", () -> text(R.id.status_text).contains(" of "));
        assertEquals("Downloading 50 kB of 100 kB", text(R.id.status_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.download_progress).getVisibility());
        menu(R.id.cancel_download);
        s.waitFor("cancelled", () -> cache().getStatus(uri(2)) == CacheItem.CacheState.CANCELLED);
        assertEquals("Cancelled", text(R.id.status_text));
        assertEquals(View.GONE, a.findViewById(R.id.download_progress).getVisibility());
        assertEquals("Download;Stop;Rewind;Share;Preferences;", options());
        // Releasing the server lets the cancelled transfer end, after which the partial file must
        // be removed.
        release.countDown();
        s.waitFor("the part removed", () -> !new File(cache().getPath(uri(2))).exists());
    }

    @Test
    public void deletesTheDownloadFromEitherMenu() {
        open(0);
        // Runs the same cycle twice: download, then delete from the options menu the first time
        // and from the context menu the second.
        for (Runnable delete : new Runnable[] {() -> menu(R.id.delete), () -> pick("Delete download")}) {
            menu(R.id.download);
            s.waitFor("downloaded", () -> cache().isDownloaded(uri(0)));
            delete.run();
            s.waitFor("deleted", () -> text(R.id.status_text).equals("Deleted"));
            assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(cache().getPath(uri(0))).exists());
            // The "Deleted" status clears within 4500 ms.
            idle(4500);
            assertEquals("", text(R.id.status_text));
        }
    }

    @Test
    public void showsAFailedDownloadsMessage() {
        open(3);
        menu(R.id.download);
        s.waitFor("error", () -> cache().getStatus(uri(3)) == CacheItem.CacheState.ERROR);
        assertEquals("Error: HTTP 404 Not Found", text(R.id.status_text));
    }

    @Test
    public void sharesGoesToTheCurrentTrackAndOpensPreferences() {
        open(0);
        click(R.id.play);
        playing(uri(0));
        open(1);
        menu(R.id.share);
        // Share text is "Listening to <title> (<author>, <source>, <abbreviated date>) <uri>" for
        // the shown track B, not the playing one.
        assertEquals("Listening to B (Ann, Radio, " + DateUtils.formatDateTime(a, when,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + ") " + uri(1),
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Viewing B while A plays puts "Go to current track" first, and choosing it switches the
        // screen to A.
        assertTrue(options().startsWith("Go to current track;"));
        menu(R.id.goto_current_track);
        assertEquals("A", text(R.id.title_text));
        assertEquals("1 of 4", text(R.id.track_text));
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoPlaylistGoToCurrentTrackSaysSo() {
        Podcast4900_PlaylistManager.setCurrentPlaylist(null);
        open(0);
        menu(R.id.goto_current_track);
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusTextForEachCacheState() {
        open(0);
        StringBuilder texts = new StringBuilder();
        // Sets each cache state in enum order and records the text shown, with empty entries for
        // states that show none. The final entry, after resetting to NONE, must be empty.
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            cache().setStatus(uri(0), state);
            idle(0);
            texts.append(text(R.id.status_text)).append(';');
        }
        cache().setStatus(uri(0), CacheItem.CacheState.NONE);
        idle(0);
        assertEquals(";Queued;Downloading;Downloaded;Streaming;Playing;Paused;;;Cancelled;Error;",
                texts.append(text(R.id.status_text)).toString());
    }

    @Test
    public void menuOffersDeleteOnceTheCacheFileWithTheDownloadLoads() throws IOException {
        // Writes a cache map marking track 0 downloaded under the file name the cache service
        // reads, before the activity opens.
        AudioCacheMap saved = new AudioCacheMap();
        saved.setDownloaded(uri(0), true);
        try (DataOutputStream out = new DataOutputStream(s.app.openFileOutput("Podcast4900_cache.dat", 0))) {
            saved.write(out);
        }
        open(0);
        s.waitFor("the cache file", () -> cache().isDownloaded(uri(0)));
        // The options menu is read without invalidating it, so it must have refreshed on its own
        // once the cache file loaded.
        assertEquals("Delete download;Stop;Rewind;Share;Preferences;", shown(shadowOf(a).getOptionsMenu()));
    }

    @Test
    public void menusOfferWhatAppliesInEachCacheState() {
        open(0);
        String rest = "Stop;Rewind;Share;Preferences;";
        assertEquals("Download;" + rest, options());
        // The context menu offers only actions that fit the state: download choices when nothing
        // is cached, cancel while downloading, and play or delete once downloaded.
        assertEquals("Download and play;Download;Stream;", shown(context()));
        cache().setStatus(uri(0), CacheItem.CacheState.DOWNLOADING);
        assertEquals("Cancel download;" + rest, options());
        assertEquals("Cancel download;", shown(context()));
        cache().setDownloaded(uri(0), true);
        cache().setStatus(uri(0), CacheItem.CacheState.DOWNLOADED);
        assertEquals("Delete download;" + rest, options());
        assertEquals("Play;Delete download;", shown(context()));
    }
}
