/*
 * Robolectric tests for the Podcast4900 screen, reached from the first entry of MainActivity's
 * list. They cover its episode list, the episode screen a tap opens, and the track info a long
 * press shows. setUp starts a local HTTP server whose paths answer with stream headers, with no
 * headers, with a held reply or with an error, and each test sets or clears the static current
 * playlist before open builds the screens. trackInfo drives one long press from the wait dialog
 * (id 3) to the info dialog (id 2), and message flattens that dialog into one string. Every
 * expected message has Artist, Album and Year lines, then a slot for the server's info or a kept
 * status message, a blank line and the item's description.
 */
package com.mivorio.dev137436.app258891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Podcast4900Test {
    /**
     * Shared helper for waiting on a condition, getting a bound service and recording broadcasts;
     * its app field is the application that the playlist status is read from.
     */
    private final AppServices services = new AppServices();
    private HttpServer server;
    /**
     * Base address of the server with the port it was given; tests append a path such as /live.
     */
    private String url;
    /**
     * Holds back the /held reply until counted down or until 10 seconds pass;
     * cancellingTheWaitDropsTheRequest releases it itself, and tearDown releases it after every
     * test.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    /**
     * Controller of the Podcast4900 that the latest open built, so a test can pause, stop and
     * destroy that screen.
     */
    private ActivityController<Podcast4900> podcast;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so it is cleared before each test; with none set, open
        // lists the default episodes, Episode 2 first.
        Podcast4900_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system pick a free port, which url reads back from the server's address
        // once it has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the icy-name, icy-genre and icy-br headers, which the streamed test expects to see
        // as "Radio One - Talk - 128 kbps".
        server.createContext("/live", exchange -> {
            exchange.getResponseHeaders().add("icy-name", "Radio One");
            exchange.getResponseHeaders().add("icy-genre", "Talk");
            exchange.getResponseHeaders().add("icy-br", "128");
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Same 200 status but with no icy headers, which the app reports as "The server sent no
        // track info".
        server.createContext("/plain", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/held", exchange -> {
            try {
                // Waiting on the latch keeps the wait dialog up long enough to be cancelled; after
                // 10 seconds the handler answers anyway.
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, then still
                // answers.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("icy-name", "Radio One");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            // The 500 status is one of the two failures that must end in a toast and no info
            // dialog.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releases a /held handler that is still waiting, so it can finish before the server
        // stops.
        held.countDown();
        server.stop(0);
    }

    /**
     * Opens the podcast the way a user does: it builds MainActivity, taps its first list entry,
     * checks that the started intent targets Podcast4900, builds that screen from the intent and
     * waits until its list holds an item. Each call builds new activities, and the podcast field
     * then points at the newest one.
     */
    private ListView open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = main.findViewById(android.R.id.list);
        shadowOf(sections).performItemClick(0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Podcast4900.class.getName(), started.getComponent().getClassName());
        podcast = Robolectric.buildActivity(Podcast4900.class, started).setup();
        ListView list = podcast.get().findViewById(android.R.id.list);
        services.waitFor("episodes", () -> list.getCount() > 0);
        return list;
    }

    /**
     * Item i gets the given uri and the text "Item i" in each of its three text fields, so item
     * 0's dialog title and description are both "Item 0".
     */
    private ListView openWith(String... uris) {
        String[] texts = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            texts[i] = "Item " + i;
        }
        Podcast4900_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Podcast4900", "Podcast")
                .addItems(uris, texts, texts, texts).build());
        return open();
    }

    /**
     * Returns the info dialog (id 2), or null when id 2 was not the last dialog shown, as after a
     * failed request. The dialog count taken before the press is the index of the first dialog the
     * press shows, which must be the wait dialog. Waiting until no dialog with id 3 is kept covers
     * the whole request.
     */
    private AlertDialog trackInfo(ListView list, int position) {
        ShadowActivity podcast = shadowOf((Podcast4900) list.getContext());
        int shown = ShadowDialog.getShownDialogs().size();
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        services.waitFor("track info", () -> podcast.getDialogById(3) == null);
        assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
        return podcast.getLastShownDialogId() == 2 ? (AlertDialog) podcast.getDialogById(2) : null;
    }

    /**
     * Joins the title and the message with "|", as in "Item 0|Artist: ...", so one assert checks
     * both.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void opensOnItsEpisodesExpandedFirstAndLoadedFromTheirFileAfter() {
        ListView list = open();
        // The first open shows the default episodes, Episode 2 first, and the test then waits
        // until their status reads SAVED.
        assertEquals("Episode 2", list.getItemAtPosition(0));
        assertEquals("Episode 1", list.getItemAtPosition(1));
        services.waitFor("saved", () -> Podcast4900_PlaylistManager.readStatus(services.app) == PlaylistStatus.SAVED);

        // Only the in-memory playlist is cleared, and the next open still finds the same two items
        // in order, with the status FRESH.
        Podcast4900_PlaylistManager.setCurrentPlaylist(null);
        list = open();
        assertEquals(PlaylistStatus.FRESH, Podcast4900_PlaylistManager.readStatus(services.app));
        assertEquals(2, list.getCount());
        assertEquals("Episode 1", list.getItemAtPosition(1));
    }

    @Test
    public void tapOpensTheEpisode() {
        ListView list = open();
        // Position 1 is Episode 1, which is passed on as TRACK_INDEX 1.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf((Podcast4900) list.getContext()).getNextStartedActivity();
        assertEquals(Podcast4900_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void downloadedItemShowsItsTags() {
        ListView list = open();
        AudioCacheService cache = services.bound(AudioCacheService.class);
        String uri = "https://podcast.example.com/episodes/episode-2.mp3";
        String path = services.app.getFilesDir() + "/episode-2.mp3";
        // The second episode is marked as downloaded at a path in the files directory, and that
        // path gets tags in the shadow retriever.
        cache.setDownloaded(uri, true);
        cache.setPath(uri, path);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // The empty line after Year is the info slot, which stays unused for a downloaded file;
        // the description closes the message.
        assertEquals("Episode 2|Artist: Ann\nAlbum: Talks\nYear: 2020\n\n\nThe second episode.",
                message(trackInfo(list, 0)));
    }

    @Test
    public void downloadsShowTheirTagsOnceTheSectionIsReopenedWithANewAudioCache() {
        String x = "com.mivorio.dev137436.app258891.";
        // Both lists collect the named broadcasts as they are sent, so the waits below count the
        // saves and loads of the audio cache.
        List<Intent> saved = services.record(x + "AudioCacheSaver.broadcast.SAVED");
        List<Intent> loaded = services.record(x + "AudioCache.broadcast.LOADED");
        // Two /plain items with titles A and B and empty descriptions, so each expected message
        // ends right after the blank line.
        String[] uris = {url + "/plain/a.mp3", url + "/plain/b.mp3"};
        Podcast4900_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Podcast4900", "Podcast").addItems(uris,
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build());
        ListView list = open();
        AudioCacheService cache = services.bound(AudioCacheService.class);
        for (int i = 0; i < 2; i++) {
            shadowOf(list).performItemClick(i);
            ActivityController<Podcast4900_Episode> episode = Robolectric.buildActivity(Podcast4900_Episode.class,
                    shadowOf(podcast.get()).getNextStartedActivity()).setup();
            int opened = i; // the first screen finds no cache file, the second loads the first one's save
            services.waitFor("the cache file", () -> loaded.size() == opened);
            shadowOf(episode.get()).clickMenuItem(R.id.download);
            String uri = uris[i];
            // Tags are added only once the cache has a path for the downloaded file.
            services.waitFor("downloaded", () -> cache.isDownloaded(uri));
            String path = cache.getPath(uri);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann" + i);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
            episode.pause().stop().destroy();
            // Closing each episode screen saves the cache once, so saves run one ahead of loads: 1
            // after the first item and 2 after the second.
            services.waitFor("saved", () -> saved.size() == opened + 1);
        }
        podcast.pause().stop().destroy();
        services.unbind(AudioService.class);
        services.unbind(AudioCacheService.class);
        // Destroying the podcast screen and unbinding both services gives the third save.
        services.waitFor("saved on destroy", () -> saved.size() == 3);

        list = open();
        // The reopened screen loads the cache file a second time, and each item's dialog shows the
        // tags added for it: Ann0 for A and Ann1 for B.
        services.waitFor("the cache file", () -> loaded.size() == 2);
        assertEquals("A|Artist: Ann0\nAlbum: Talks\nYear: 2020\n\n\n", message(trackInfo(list, 0)));
        assertEquals("B|Artist: Ann1\nAlbum: Talks\nYear: 2020\n\n\n", message(trackInfo(list, 1)));
    }

    @Test
    public void streamedItemShowsItsServersInfo() {
        ListView list = openWith(url + "/live");
        // The /live headers fill the info slot as name, genre and bitrate joined by " - ", with
        // "kbps" after the bitrate; the tags stay blank because no download was set.
        assertEquals("Item 0|Artist: \nAlbum: \nYear: \nRadio One - Talk - 128 kbps\n\nItem 0",
                message(trackInfo(list, 0)));
    }

    @Test
    public void plainItemShowsItsOwnTitleAndDescription() {
        ListView list = openWith("file:///sdcard/talk.mp3");
        // A file uri with no download gives blank tags and an empty info slot, so only the
        // playlist's title and description show.
        assertEquals("Item 0|Artist: \nAlbum: \nYear: \n\n\nItem 0", message(trackInfo(list, 0)));
    }

    @Test
    public void failedRequestToastsAndShowsNoInfo() throws Exception {
        // Binds a free local port and closes it at once, so a connection to it is refused;
        // together with the 500 from /broken this covers both kinds of failure.
        ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String refused = "http://127.0.0.1:" + refusing.getLocalPort() + "/live";
        refusing.close();
        ListView list = openWith(url + "/broken", refused);
        for (int i = 0; i < 2; i++) {
            // Reset so that the toast read below comes from this press.
            ShadowToast.reset();
            assertNull(trackInfo(list, i));
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void statusMessagesKeptAreOnlyNoInfoAndError() {
        ListView list = openWith(url + "/plain");
        // A 200 reply with no icy headers puts this status message in the info slot.
        assertTrue(message(trackInfo(list, 0)).endsWith("Year: \nThe server sent no track info\n\nItem 0"));

        Podcast4900 podcast = (Podcast4900) list.getContext();
        // A listener made directly on the open screen, with null as its second argument, shows
        // which codes change trackInfoStatusMessage: -2 and 0 leave it empty, and STATUS_ERROR
        // sets it.
        Podcast4900TrackInfoListener listener = new Podcast4900TrackInfoListener(podcast, null);
        podcast.trackInfoStatusMessage = "";
        listener.onStatusMessage("busy", -2);
        listener.onStatusMessage("done", 0);
        assertEquals("", podcast.trackInfoStatusMessage);
        listener.onStatusMessage("failed", TrackInfoRequest.STATUS_ERROR);
        assertEquals("failed", podcast.trackInfoStatusMessage);
    }

    @Test
    public void unreadableFileOpensTheDialogWithBlankTags() {
        ListView list = open();
        AudioCacheService cache = services.bound(AudioCacheService.class);
        String uri = "https://podcast.example.com/episodes/episode-1.mp3";
        cache.setDownloaded(uri, true);
        cache.setPath(uri, "/missing/episode-1.mp3");
        // The downloaded entry's path is set to make the shadow retriever throw
        // IllegalArgumentException, yet the dialog still opens with blank tags and Episode 1's
        // description.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("/missing/episode-1.mp3"),
                new IllegalArgumentException());

        assertEquals("Episode 1|Artist: \nAlbum: \nYear: \n\n\nThe first episode.", message(trackInfo(list, 1)));
    }

    @Test
    public void cancellingTheWaitDropsTheRequest() throws Exception {
        ListView list = openWith(url + "/held");
        Podcast4900 podcast = (Podcast4900) list.getContext();
        // Pressed directly rather than through trackInfo, because the held reply keeps the wait
        // dialog (id 3) up so it can be cancelled.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(podcast).getDialogById(3).cancel();
        services.waitFor("cancel", () -> podcast.trackInfoRequest == null);
        // The reply is let through only after the cancel, and joining each thread named
        // TrackInfoRequest, for up to 10 seconds each, waits for that late request to end.
        held.countDown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TrackInfoRequest")) {
                thread.join(10000);
            }
        }
        services.waitFor("idle", () -> true);
        // The wait dialog is still the last one shown, so the late reply opened no info dialog.
        assertEquals(3, (int) shadowOf(podcast).getLastShownDialogId());
    }
}
