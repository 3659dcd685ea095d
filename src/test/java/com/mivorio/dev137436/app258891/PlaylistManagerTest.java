/*
 * Drives the Podcast4900_PlaylistManager service through start intents for EXPAND, LOAD, SAVE and
 * CANCEL, and checks the broadcasts it sends, the status it persists and the files it writes.
 * AppServices records the five broadcast actions into a list, which next() consumes oldest-first,
 * so each test checks broadcasts in the order they were sent. The current playlist is static
 * service state, so setUp replaces it before each test. Several tests must expand and save
 * podcast.dat before a load has anything to read. The cancellation test holds the service mid-load
 * on a named pipe and mid-expansion on the asset manager's lock, so CANCEL arrives while that work
 * is still running.
 */
package com.mivorio.dev137436.app258891;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for actions and broadcasts. Unlike the extra prefix X, it includes the "Podcast4900."
     * segment.
     */
    static final String M = "com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.";
    static final String X = "com.mivorio.dev137436.app258891.PlaylistManager.extra.";
    final AppServices services = new AppServices();
    final Application app = services.app;
    /**
     * Broadcasts recorded in arrival order. Tests take them from the front or read them by index.
     */
    List<Intent> got;

    @Before
    public void setUp() {
        // An empty playlist with only an id and title, so each test starts from the same state
        // whatever the last one left.
        Podcast4900_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Podcast4900", "Podcast").build());
        got = services.record(M + "broadcast.PLAYLIST_LOADED", M + "broadcast.PLAYLIST_NOT_LOADED",
                M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.PLAYLIST_SAVED", M + "broadcast.ERROR");
    }

    /**
     * Explicit intent to the manager service. The filename may be null or empty, which the
     * save-error test relies on.
     */
    Intent intent(String action, String filename) {
        return new Intent(M + "action." + action, null, app, Podcast4900_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    /**
     * Points expansion at the four parallel string arrays, one entry per track, and asks for a
     * save afterwards. One EXPAND therefore produces PLAYLIST_EXPANDED followed by either
     * PLAYLIST_SAVED or an ERROR.
     */
    Intent expand(String filename) {
        return intent("EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.Podcast4900_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Podcast4900_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast4900_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast4900_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    String run(Intent intent, String broadcast) {
        app.startService(intent);
        return next(broadcast);
    }

    /** Takes the next broadcast, which must have the action; ERROR and NOT_LOADED give their status. */
    String next(String broadcast) {
        // Blocks until at least one broadcast is recorded. Removing the oldest keeps later
        // broadcasts for the next call. For LOADED and EXPANDED the returned STATUS extra is not
        // checked by callers.
        services.waitFor(broadcast, () -> !got.isEmpty());
        Intent answer = got.remove(0);
        assertEquals(M + "broadcast." + broadcast, answer.getAction());
        return broadcast.equals("PLAYLIST_SAVED") ? answer.getStringExtra(X + "FILENAME") : answer.getStringExtra(X + "STATUS");
    }

    String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    /**
     * The four per-item fields that expansion fills from the resource arrays, in array order.
     */
    static String[] fields(AudioItem item) {
        return new String[] {item.uri, item.title, item.description, item.type};
    }

    /**
     * Reads the status the service persisted, not a broadcast, so it stays readable after the
     * broadcasts are consumed.
     */
    PlaylistStatus status() {
        return Podcast4900_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandsFromArraysThenSaves() {
        app.startService(expand("podcast.dat"));
        // Waits for two broadcasts because the save requested by expand() follows the expansion.
        services.waitFor("saved", () -> got.size() == 2);
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals("Podcast4900", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(M + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), "podcast.dat").length() > 0);
        Playlist playlist = Podcast4900_PlaylistManager.getCurrentPlaylist();
        String[] uris = array(R.array.Podcast4900_files);
        assertEquals(uris.length, playlist.size());
        // Item i must carry entry i of each of the four arrays, so expansion keeps array order and
        // pairs the arrays by index.
        for (int i = 0; i < uris.length; i++) {
            assertArrayEquals(new String[] {uris[i], array(R.array.Podcast4900_titles)[i], array(R.array.Podcast4900_descriptions)[i],
                    array(R.array.Podcast4900_track_types)[i]}, fields(playlist.getItem(i)));
        }
    }

    @Test
    public void loadsSavedPlaylistBack() {
        // Header fields set on the current playlist before expansion are expected to survive
        // expand, save and load unchanged.
        Playlist.Builder builder = new Playlist.Builder("Podcast4900", "Podcast");
        builder.author = "Author";
        builder.imageUrl = "https://podcast.example.com/cover.png";
        builder.description = "About the podcast";
        builder.link = "https://podcast.example.com/";
        Podcast4900_PlaylistManager.setCurrentPlaylist(builder.build());
        run(expand("podcast.dat"), "PLAYLIST_EXPANDED");
        next("PLAYLIST_SAVED");
        Playlist saved = Podcast4900_PlaylistManager.getCurrentPlaylist();
        // Clearing the current playlist means the loaded one can only come from the file.
        Podcast4900_PlaylistManager.setCurrentPlaylist(null);
        run(intent("LOAD", "podcast.dat"), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Podcast4900_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(new String[] {"Podcast4900", "Podcast", builder.author, builder.imageUrl, builder.description, builder.link},
                new String[] {loaded.id, loaded.title, loaded.author, loaded.imageUrl, loaded.description, loaded.link});
        // The episode activity name is derived as the package name plus ".Podcast4900_Episode".
        assertEquals(app.getPackageName() + ".Podcast4900_Episode", loaded.activityClassName);
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertArrayEquals(fields(saved.getItem(i)), fields(loaded.getItem(i)));
        }
    }

    @Test
    public void playlistNotLoadedWhenMissingStaleOrDamaged() throws Exception {
        // A filename with no file behind it gives NOT_FOUND, both in the broadcast and in the
        // stored status.
        assertEquals("NOT_FOUND", run(intent("LOAD", "none.dat"), "PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        run(expand("podcast.dat"), "PLAYLIST_EXPANDED");
        next("PLAYLIST_SAVED");
        run(intent("LOAD", "podcast.dat"), "PLAYLIST_LOADED");
        // Sleeps 2 ms so the file written just before is older than the 1 ms maximum age, giving
        // STALE.
        Thread.sleep(2);
        assertEquals("STALE", run(intent("LOAD", "podcast.dat").putExtra(X + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.STALE, status());

        // A copy missing its last 3 bytes must fail to parse, giving ERROR_LOADING rather than a
        // partial playlist.
        byte[] saved = Files.readAllBytes(new File(app.getFilesDir(), "podcast.dat").toPath());
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "damaged.dat"))) {
            out.write(saved, 0, saved.length - 3);
        }
        assertEquals("ERROR_LOADING", run(intent("LOAD", "damaged.dat"), "PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void savesCurrentPlaylist() throws IOException {
        Podcast4900_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Podcast4900", "Podcast")
                .addItems(array(R.array.Podcast4900_files), array(R.array.Podcast4900_titles),
                        array(R.array.Podcast4900_descriptions), array(R.array.Podcast4900_track_types)).build());
        // For PLAYLIST_SAVED, next() returns the filename extra, so this checks the service echoes
        // the name it wrote.
        assertEquals("saved.dat", run(intent("SAVE", "saved.dat"), "PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(Podcast4900_PlaylistManager.isSaving(app));
        // Reads the file back directly, without the service, to confirm the save wrote both items.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "saved.dat");
        assertEquals(2, file.playlist.size());
    }

    @Test
    public void errorSavingWithoutPlaylistOrFilename() {
        // Both an empty and a null filename give an ERROR broadcast with status ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(intent("SAVE", ""), "ERROR"));
        assertEquals("ERROR_SAVING", run(intent("SAVE", null), "ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // Without a filename the expansion still completes and broadcasts, and only the requested
        // save fails.
        run(expand(null), "PLAYLIST_EXPANDED");
        assertEquals("ERROR_SAVING", next("ERROR"));
        Podcast4900_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, saving fails and no file is created.
        assertEquals("ERROR_SAVING", run(intent("SAVE", "saved.dat"), "ERROR"));
        assertFalse(new File(app.getFilesDir(), "saved.dat").exists());
    }

    @Test
    public void cancelsWhileLoadingOrExpanding() throws Exception {
        run(expand("podcast.dat"), "PLAYLIST_EXPANDED");
        next("PLAYLIST_SAVED");
        Playlist current = Podcast4900_PlaylistManager.getCurrentPlaylist();
        byte[] saved = Files.readAllBytes(new File(app.getFilesDir(), "podcast.dat").toPath());
        // A named pipe made with the host's mkfifo. Opening it for reading blocks until a writer
        // opens it, which holds the load in LOADING.
        File fifo = new File(app.getFilesDir(), "slow.dat");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        app.startService(intent("LOAD", "slow.dat"));
        services.waitFor("loading", () -> status() == PlaylistStatus.LOADING);
        assertTrue(Podcast4900_PlaylistManager.isLoading(app));
        // While only loading, the service reports neither saving nor expanding.
        assertFalse(Podcast4900_PlaylistManager.isSaving(app) || Podcast4900_PlaylistManager.isExpanding(app));
        app.startService(intent("CANCEL", null));
        services.deliverStarted();
        // Writing the saved bytes into the pipe unblocks the read so the load can finish and
        // observe the cancel. The thread is a daemon so a stuck write cannot keep the test JVM
        // alive.
        Thread writer = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(fifo)) {
                out.write(saved);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        writer.setDaemon(true);
        writer.start();
        assertEquals("CANCELLED_LOADING", next("ERROR"));
        // The cancelled load must not replace the current playlist, which stays the same object.
        assertSame(current, Podcast4900_PlaylistManager.getCurrentPlaylist());

        Podcast4900_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Podcast4900", "Podcast").build());
        // Holds the asset manager's monitor so the expanding thread blocks while reading the
        // string arrays. CANCEL is sent while it waits, and leaving this block lets expansion
        // resume and see the cancel.
        synchronized (app.getResources().getAssets()) {
            app.startService(expand("podcast.dat"));
            services.deliverStarted();
            services.waitFor("expanding", PlaylistManagerTest::expanderBlocked);
            assertTrue(Podcast4900_PlaylistManager.isExpanding(app));
            // During an expansion with save requested, the service reports loading and saving as
            // well as expanding.
            assertTrue(Podcast4900_PlaylistManager.isLoading(app) && Podcast4900_PlaylistManager.isSaving(app));
            app.startService(intent("CANCEL", null));
            services.deliverStarted();
        }
        assertEquals("CANCELLED_EXPANDING", next("ERROR"));
        // After a cancelled expansion, the playlist keeps the empty one set before it.
        assertEquals(0, Podcast4900_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /**
     * True when some thread whose name contains "Podcast4900_PlaylistManager" is BLOCKED with
     * getResourceStringArray in the method name of its top frame. That is how the test knows the
     * expander has reached the held asset lock.
     */
    static boolean expanderBlocked() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().contains("Podcast4900_PlaylistManager") && thread.getState() == Thread.State.BLOCKED
                    && thread.getStackTrace()[0].getMethodName().contains("getResourceStringArray")) return true;
        }
        return false;
    }
}
