/*
 * Lists one podcast section's episodes and shows track info for them. onStart reuses the manager's
 * current playlist when it has items and this section's id, and otherwise starts a LOAD. The
 * receiver answers a not-loaded broadcast with an EXPAND from resource arrays, and any other
 * registered broadcast by showing the current playlist. Between onStart and onStop a binding to
 * AudioCacheService lets showTrackInfo read a downloaded file's tags; otherwise it asks the
 * stream's server through TrackInfoRequest or uses the item itself. The trackInfo fields are
 * shared with onCreateDialog: showReceivedTrackInfo fills them, removes the waiting dialog 3 and
 * has dialog 2 rebuilt from them.
 */
package com.mivorio.dev137436.app258891;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The podcast section: loads the podcast's playlist through Podcast4900_PlaylistManager, from its
 * file or else from the podcast's resources, lists the episodes and opens the one tapped. A long
 * press shows an episode's track info.
 */
public class Podcast4900 extends ActionBarListActivity {
    /**
     * Passed with both LOAD and EXPAND, so the playlist that EXPAND saves is the file that the
     * next LOAD reads.
     */
    private static final String PLAYLIST_FILENAME = "Podcast4900_playlist.dat";
    private static final String MANAGER = "com.mivorio.dev137436.app258891.Podcast4900.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev137436.app258891.PlaylistManager.extra.";
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Read by onCreateDialog when it builds dialog 2, so they must be set before showDialog(2).
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoStatusMessage;
    boolean showingTrackInfo;
    /**
     * The network request in flight, or null; cancelTrackInfoRequest cancels it and clears this.
     */
    TrackInfoRequest trackInfoRequest;

    /**
     * Item i is row i of the list, since showPlaylist adds titles in playlist order; both click
     * handlers rely on that.
     */
    private Playlist playlist;
    private ArrayAdapter<String> adapter;
    private AudioCacheService audioCacheService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A not-loaded answer builds the playlist from resources; the LOADED and EXPANDED
            // broadcasts both show the manager's current playlist.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Podcast4900_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service runs in this process and binds with a ServiceBinder, so its instance is
            // taken straight from the binder's weak reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder<?>) service).service.get();
            // Points the service at the cache file named by Podcast4900_Episode.CACHE_FILENAME
            // before showTrackInfo asks it isDownloaded and getPath.
            audioCacheService.selectFile(Podcast4900_Episode.CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.list_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast4900_activity_title);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(playlist.getItem(position));
                // Returning true consumes the long press, so onItemClick does not also open the
                // episode.
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // An intent filter matches only intents whose categories it lists, so broadcasts carrying
        // the default category are accepted too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        Playlist current = Podcast4900_PlaylistManager.getCurrentPlaylist();
        // Reused only when it has items and its id is this class's simple name, "Podcast4900", the
        // id expandPlaylist gives; an empty playlist or another section's leads to a LOAD.
        if (current != null && current.size() > 0 && current.id.equals(getClass().getSimpleName())) {
            showPlaylist(current);
        } else {
            startService(new Intent(MANAGER + "action.LOAD", null, this, Podcast4900_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
        // Cleared by hand because onServiceDisconnected is not called for a client's own unbind.
        audioCacheService = null;
    }

    /** Makes the playlist from the podcast's resources, then saves it to its file. */
    private void expandPlaylist() {
        // The empty playlist made current before EXPAND starts has this section's id and title,
        // the id that onStart compares.
        Podcast4900_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(getClass().getSimpleName(),
                getString(R.string.Podcast4900_activity_title)).build());
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Podcast4900_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast4900_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast4900_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast4900_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast4900_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist loaded) {
        playlist = loaded;
        // Cleared first, so a second load or expand replaces the rows rather than adding to them.
        adapter.clear();
        for (int i = 0; i < loaded.size(); i++) {
            adapter.add(loaded.getItem(i).title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, Podcast4900_Episode.class).putExtra("TRACK_INDEX", position));
    }

    /**
     * Waits in dialog 3 for the info: the tags of a downloaded file, the stream server's headers
     * of an item on the network, or else the item's own title and description.
     */
    void showTrackInfo(final AudioItem item) {
        // The waiting dialog goes up before any branch, so it shows while a file, the network or
        // the item is read; cancelling it drops a network request.
        showDialog(3);
        // A downloaded copy wins; a remote item with a connection comes next; anything else, such
        // as a local item or no network, takes the last branch.
        if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
            final String path = audioCacheService.getPath(item.uri);
            final MetadataListener listener = new Podcast4900TrackInfoLoadedListener(this, item);
            // Reading tags on a new thread keeps file I/O off the main thread; the result goes
            // back through runOnUiThread, so the listener runs on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final AudioMetadata metadata = AudioMetadata.read(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMetadataLoaded(metadata);
                        }
                    });
                }
            }).start();
        } else if (!item.isLocal() && NetworkUtil.isConnected()) {
            // Cleared so that a message from an earlier request is not shown for this one.
            trackInfoStatusMessage = "";
            trackInfoRequest = new TrackInfoRequest(this, item.uri, new Podcast4900TrackInfoListener(this, item));
            trackInfoRequest.start();
        } else {
            runOnUiThread(new Podcast4900TrackInfoRefreshRunnable(this, item));
        }
    }

    /**
     * Shows the stream info that a request received, or the failure when there is none; runs on
     * the request's thread.
     */
    static void showReceivedTrackInfo(final Podcast4900 podcast, final AudioItem item, final TrackInfo trackInfo) {
        if (trackInfo == null) {
            podcast.runOnUiThread(new Podcast4900TrackInfoFailedRunnable(podcast));
            return;
        }
        podcast.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The request has ended by now, so cancelling it only marks it and clears the
                // field.
                podcast.removeDialog(3);
                cancelTrackInfoRequest(podcast);
                podcast.trackInfoTitle = item.title;
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
                // For example, name "Jazz", genre null and bitrate "128" give "Jazz - 128 kbps";
                // with all three null, the status message is shown instead.
                podcast.trackInfoShoutcast = trackInfo.isEmpty() ? podcast.trackInfoStatusMessage : trackInfo.toString();
                podcast.trackInfoDescription = item.description;
                // Run after every field is set, so a null item.description or status message still
                // ends up blank.
                blankMissingTrackInfo(podcast);
                podcast.showingTrackInfo = true;
                // Removing dialog 2 first makes showDialog build it anew from these fields, since
                // a managed dialog is otherwise created once and reused.
                removeTrackInfoDialog(podcast);
                podcast.showDialog(2);
            }
        });
    }

    /** Blank rather than null for every track info field that has no value. */
    static void blankMissingTrackInfo(Podcast4900 podcast) {
        // For example, a null trackInfoArtist becomes "", so the format shows an empty artist
        // rather than "null".
        podcast.trackInfoTitle = orEmpty(podcast.trackInfoTitle);
        podcast.trackInfoArtist = orEmpty(podcast.trackInfoArtist);
        podcast.trackInfoAlbum = orEmpty(podcast.trackInfoAlbum);
        podcast.trackInfoYear = orEmpty(podcast.trackInfoYear);
        podcast.trackInfoShoutcast = orEmpty(podcast.trackInfoShoutcast);
        podcast.trackInfoDescription = orEmpty(podcast.trackInfoDescription);
    }

    private static String orEmpty(String text) {
        return text != null ? text : "";
    }

    /** The wait is over: a request still running is dropped. */
    static void cancelTrackInfoRequest(Podcast4900 podcast) {
        // Does nothing when no request is held, so the progress dialog's cancel listener and
        // showReceivedTrackInfo can both call it.
        if (podcast.trackInfoRequest != null) {
            podcast.trackInfoRequest.cancel();
            podcast.trackInfoRequest = null;
        }
    }

    /** Drops the last track info dialog, so that dialog 2 is built anew with the new info. */
    static void removeTrackInfoDialog(Podcast4900 podcast) {
        podcast.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 waits for the info; cancelling it, for example with back, cancels the network
        // request so its listener hears nothing more.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.track_info_waiting));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelTrackInfoRequest(Podcast4900.this);
                }
            });
            return dialog;
        } else if (id == 2) {
            // Title and message are fixed when the dialog is created, which is why
            // removeTrackInfoDialog must run before each showDialog(2).
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(getString(R.string.track_info_format, trackInfoArtist, trackInfoAlbum,
                            trackInfoYear, trackInfoShoutcast, trackInfoDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
