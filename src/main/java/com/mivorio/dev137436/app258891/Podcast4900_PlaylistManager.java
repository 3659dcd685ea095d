/*
 * Background IntentService that handles load, expand and save requests for a Playlist one intent
 * at a time on its worker thread. It shares the result through the static currentPlaylist field
 * and reports each outcome by broadcast intent. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static isLoading, isExpanding and isSaving helpers. A CANCEL intent is handled in
 * onStartCommand on the main thread. There it flags the PlaylistFile or Builder in use, so the
 * worker reports a cancelled status. Expansion reads its item arrays from resource ids carried by
 * the intent and can go straight on to a save.
 */
package com.mivorio.dev137436.app258891;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves a
 * {@link Playlist} in a background thread.
 */
public class Podcast4900_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist this service loads or expands outlives the service instance and can
     * be read by other components in the process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them and change their state to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Builder expander;

    /**
     * In-memory copy of the persisted status; broadcasts report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL intent and never reset here, so later LOAD and EXPAND intents
     * handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast4900_PlaylistManager() {
        super("Podcast4900_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status saved by setStatus and returns UNKNOWN when none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads filename into a new PlaylistFile and returns a Playlist only when the read was neither
     * cancelled nor failed and the file is recent enough; a maxAgeMilliSecs of zero or less turns
     * off the age check. Example: with the one-day limit of 86400000 ms, a file stamped 30 hours
     * ago is 108000000 ms old, so the result is null and the status becomes STALE. A read that is
     * cancelled, or fails without an exception, leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the file's
                // age.
                long nowMilliSecs = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                    long ageMilliSecs = nowMilliSecs - playlistFile.timestamp;
                    // A negative age, that is a timestamp in the future, counts as stale when a
                    // limit is set.
                    if (maxAgeMilliSecs <= 0
                            || (ageMilliSecs >= 0
                            && ageMilliSecs <= maxAgeMilliSecs)) {
                        result = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND without a stack trace; this catch must come
                // before the broader IOException one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * commit blocks until the value is written, so readStatus elsewhere sees the new status once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING makes both isLoading and isSaving return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; otherwise a read or write still under way is marked
        // CANCELLED before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null
                    && (playlistFile.state == Playlist.PlaylistFile.State.READING
                    || playlistFile.state == Playlist.PlaylistFile.State.WRITING)) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // An expansion that is pending or running is cancelled through its Builder.
        if (expander != null
                && (expander.state == Playlist.Builder.State.PENDING
                || expander.state == Playlist.Builder.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD reads the named file and broadcasts PLAYLIST_LOADED with the filename,
            // PLAYLIST_NOT_LOADED with the status and filename, or ERROR.
            if ("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.FILENAME");
                // We default to a MAX AGE of 24*60*60*1000 millisecs (one day)
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // Cancellation is checked first, so a playlist returned by a read that was
                    // then cancelled is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast goes out, so receivers
                        // can fetch it with getCurrentPlaylist.
                        setCurrentPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // FRESH never reaches this branch, so the status here is STALE, NOT_FOUND
                        // or ERROR_LOADING, or LOADING when the read ended in the FAILED state
                        // without an exception.
                        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist tempPlaylist = getCurrentPlaylist();
                String receivedPlaylistId = null;
                Playlist tempExpandedPlaylist = null;
                if (tempPlaylist != null) {
                    receivedPlaylistId = tempPlaylist.id;
                    // The intent must carry all four ids; an id that is absent reads as 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.FILENAME");
                    // A save after expanding needs a non-empty filename and the
                    // SAVE_AFTER_EXPANDING flag; a null filename passes this first check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(playlistFilename);
                    if (savePlaylistAfterExpanding) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before expansion began is reported as
                    // CANCELLED_EXPANDING, and no Builder is created for this intent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                    } else if (tempPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Builder(tempPlaylist.id, tempPlaylist.title);
                            if (expander != null) {
                                final String[] audioURLs = resources.getStringArray(filesResId);
                                final String[] itemTitles = resources.getStringArray(titlesResId);
                                final String[] itemDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] itemTypes = resources.getStringArray(trackTypesResId);
                                expander.author = tempPlaylist.author;
                                expander.imageUrl = tempPlaylist.imageUrl;
                                expander.description = tempPlaylist.description;
                                expander.link = tempPlaylist.link;
                                tempExpandedPlaylist = expander
                                        .addItems(audioURLs, itemTitles, itemDescriptions, itemTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel raised through the Builder is reported as CANCELLED_EXPANDING even
                    // if build returned a playlist; that playlist is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, receivedPlaylistId);
                    } else if (tempExpandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (tempExpandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before PLAYLIST_EXPANDED is broadcast,
                            // and that broadcast carries only the playlist id.
                            setCurrentPlaylist(tempExpandedPlaylist);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.PLAYLIST_ID", tempExpandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs within the same intent, so the status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING, with a second broadcast for the
                        // save.
                        if (savePlaylistAfterExpanding)
                            savePlaylist(tempExpandedPlaylist, playlistFilename);
                    } else {
                        // Else an error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, receivedPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, for example when EXPAND arrives
                    // before any successful LOAD.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; a null playlist or filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist tempPlaylist = getCurrentPlaylist();
                final String playlistFilename = intent.getStringExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.FILENAME");
                savePlaylist(tempPlaylist, playlistFilename);
            } else if ("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistFile to the app-private file playlistFilename,
     * replacing its contents, and broadcasts PLAYLIST_SAVED or ERROR with the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null
                || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                // WRITING marks the write as under way, so onDestroy and a CANCEL intent can see
                // it.
                playlistFile.state = Playlist.PlaylistFile.State.WRITING;
                DataOutputStream out = null;
                try {
                    try {
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFilename, MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.State.COMPLETED;
                    } catch (IOException e) {
                        // The state is marked FAILED, then the exception is rethrown to the outer
                        // handler, which reports ERROR_SAVING.
                        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        throw e;
                    } finally {
                        // Flush and close run even after a failed write, and an IOException from
                        // either also reaches the outer handler, so a write that reached COMPLETED
                        // can still be reported as ERROR_SAVING.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                    // Returning here keeps SAVED and the success broadcast from following an
                    // error.
                    return;
                }
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Broadcasts ERROR with the current status name and adds the filename and playlist id only
     * when they are non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String playlistFilename,
                                String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev137436.app258891.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, so CANCEL can reach
     * work already running on the worker thread. stopSelf then asks the service to stop, which
     * leads to onDestroy. The intent is still passed to super, which queues it for onHandleIntent,
     * where CANCEL does nothing more.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
