/*
 * Keeps an in-memory audio cache store and exposes it as a CacheStore. Every store call is
 * forwarded to the wrapped store, with defaults returned once the store is gone. Start intents ask
 * it to save, load, download or delete. The work is handed to the AudioCacheSaver,
 * AudioCacheLoader and FileDownloader services or a FileDeleteTask. Their results come back as
 * broadcasts to three inner receivers registered in onCreate, which update the store and
 * re-broadcast app-level AudioCache events. The fields savingFile, loadingFile and pendingFile
 * order a switch of cache file: selectFile saves the current file first and loads the next one
 * only after the saver replies.
 */
package com.mivorio.dev137436.app258891;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app258891.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Works both as a bound service, whose binder hands out this instance, and as a started service
 * driven by action intents.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * A null receiver field means that receiver is not registered. onCreate creates and registers
     * each one, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private final Handler handler = new Handler();

    /**
     * Name of the file whose contents are in cache. It changes only when a LOADED reply for that
     * file arrives. While it is empty, selectFile loads directly instead of saving first.
     */
    private String currentFile = "";

    /**
     * Target of every forwarded CacheStore call. It is replaced wholesale when a load completes
     * and set to null in onDestroy, after which getters return neutral values and setters do
     * nothing.
     */
    private CacheStore cache = new AudioCacheMap();

    public AudioCacheService() {
    }

    /**
     * Each bind gets a new binder around the same service, so every client sees the same store and
     * flags.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // binder holding a reference to the service
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A store that is null or the shared empty instance is replaced, so the listener below is
        // attached to a fresh map.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // Each status change is broadcast as STATUS_CHANGE and then passed to the outside
        // listener. The listener field is read at call time, so one set later through setListener
        // still receives events.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String id, CacheState status) {
                broadcastStatusChange(id, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(id, status);
                }
            }
        });
        // Guarding on the null field keeps the receiver from being registered twice. The filter
        // takes the four FileDownloader outcomes in the default category.
        if (downloaderReceiver == null) {
            IntentFilter fdFilter = new IntentFilter("com.mivorio.dev137436.app258891.FileDownloader.broadcast.DOWNLOADED");
            fdFilter.addAction("com.mivorio.dev137436.app258891.FileDownloader.broadcast.DOWNLOADING");
            fdFilter.addAction("com.mivorio.dev137436.app258891.FileDownloader.broadcast.CANCELLED");
            fdFilter.addAction("com.mivorio.dev137436.app258891.FileDownloader.broadcast.ERROR");
            fdFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, fdFilter);
        }
        // The in-flight flags are reset right after registration, so no stale name makes saveCache
        // or loadCache skip a request.
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.mivorio.dev137436.app258891.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.mivorio.dev137436.app258891.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.mivorio.dev137436.app258891.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, savedFilter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.mivorio.dev137436.app258891.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.mivorio.dev137436.app258891.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.mivorio.dev137436.app258891.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loadedFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) on, the three-argument overload with RECEIVER_NOT_EXPORTED is used,
     * so other apps cannot deliver these actions to the receiver. Older versions have no such flag
     * and use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered and their in-flight names cleared before the final save. Because
     * savingFile is now empty, saveCache cannot skip the save as a duplicate. The save must run
     * before cache is set to null, since saveCache returns early without a store. The saver's
     * reply is no longer received here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        saveCache(currentFile);
        // Detaching the listener stops the old store from calling back into this destroyed
        // service.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    /**
     * When the service is started.
     *
     * @return what should we do if the service is stopped by the
     * system?
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string selects the operation. START and SET_ITEM do nothing here, and unknown
        // actions fall through to the return.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app258891.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.mivorio.dev137436.app258891.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the default cache file name.
            // SAVE_CACHE with no extra therefore writes that default file, and LOAD_CACHE below
            // reads it the same way.
            String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev137436.app258891_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev137436.app258891.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev137436.app258891_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev137436.app258891.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.mivorio.dev137436.app258891.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
            // OVERWRITE becomes download's force flag. Both flags default to false, and the
            // boolean results of download and delete are not used by this dispatcher.
            final boolean forceDownload = intent.getBooleanExtra("com.mivorio.dev137436.app258891.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app258891.extra.AUTOPLAY", false);
            download(fromUri, forceDownload, autoPlay);
        } else if (action.equals("com.mivorio.dev137436.app258891.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public CacheItem getItem(final String id) {
        // The forwarding methods share one pattern: use the store when present, otherwise return
        // an empty item, false, -1, NONE or "". Setters are silently dropped.
        return cache != null ? cache.getItem(id) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(final String id) {
        return cache != null ? cache.hasItem(id) : false;
    }

    @Override
    public boolean isDownloaded(final String id) {
        return cache != null ? cache.isDownloaded(id) : false;
    }

    @Override
    public void setDownloaded(final String id, boolean isDownloaded) {
        if (cache != null) cache.setDownloaded(id, isDownloaded);
    }

    @Override
    public int getProgress(final String id) {
        // -1 stands for "no progress known" when there is no store. A real progress value from the
        // store comes through unchanged.
        return cache != null ? cache.getProgress(id) : -1;
    }

    @Override
    public void setProgress(final String id, int progress) {
        if (cache != null) cache.setProgress(id, progress);
    }

    @Override
    public CacheState getStatus(final String id) {
        return cache != null ? cache.getStatus(id) : CacheState.NONE;
    }

    @Override
    public void setStatus(final String id, CacheState status) {
        if (cache != null) cache.setStatus(id, status);
    }

    @Override
    public void setProgressStatus(final String id, int progress, CacheState status) {
        if (cache != null) cache.setProgressStatus(id, progress, status);
    }

    @Override
    public String getPath(final String id) {
        return cache != null ? cache.getPath(id) : "";
    }

    @Override
    public void setPath(final String id, final String path) {
        if (cache != null) cache.setPath(id, path);
    }

    @Override
    public String getFileName(final String id) {
        return cache != null ? cache.getFileName(id) : "";
    }

    @Override
    public String createPath(final String fileName) {
        return cache != null ? cache.createPath(fileName) : "";
    }

    @Override
    public String getAudioCacheDir() {
        return cache != null ? cache.getAudioCacheDir() : "";
    }

    /**
     * savingFile names the save currently handed to AudioCacheSaver. An empty string (or null
     * before onCreate) means none is in flight. The saver's reply is matched against this name,
     * and saving mirrors whether one is set.
     */
    private boolean saving;
    private String savingFile;

    /**
     * Calls for an empty name or with no store are ignored. A second call for the same name while
     * its save is in flight is dropped, so repeated requests coalesce until the saver replies. The
     * whole store goes into the intent, so the file holds the store as it is at this moment, and
     * later changes need another save.
     */
    void saveCache(final String filename) {
        if (filename == null || filename.length() == 0 || cache == null) return;
        if (!filename.equals(savingFile)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The extra is typed as AudioCacheMap, which is the type both onCreate and the loader
            // receiver install as the store.
            saveIntent.putExtra("com.mivorio.dev137436.app258891.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveIntent.putExtra("com.mivorio.dev137436.app258891.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            this.startService(saveIntent);
        }
    }

    /**
     * loadingFile names the file AudioCacheLoader is reading. The loader's replies are matched on
     * it, and an empty string means no load is in flight.
     */
    private boolean loading;
    private String loadingFile;

    /**
     * Same coalescing as saveCache, but only the name is sent; the loaded map comes back in the
     * LOADED broadcast. Clearing a matching pendingFile stops a later save reply from starting
     * this same load again.
     */
    void loadCache(final String filename) {
        if (filename == null || filename.length() == 0 || cache == null) return;
        if (!filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev137436.app258891.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            this.startService(loadIntent);
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * File to load once the save of the current file has been answered. An empty string means no
     * switch is waiting.
     */
    private String pendingFile = "";

    /**
     * An empty argument is ignored. With no current file, the new file is loaded at once. With a
     * different current file, the switch is deferred: for current "a.dat" and selectFile("b.dat"),
     * pendingFile becomes "b.dat" and "a.dat" is saved. The saver's reply then calls
     * loadCache("b.dat"), and LOADED finally sets currentFile to "b.dat". Until then, calls still
     * go to the old store.
     */
    public void selectFile(final String currentFile) {
        if (currentFile.length() > 0) {
            if (this.currentFile == null || this.currentFile.length() == 0) {
                loadCache(currentFile);
            } else if (!currentFile.equals(this.currentFile)) {
                // save the current cache first, then load the new one once saving finished
                pendingFile = currentFile;
                saveCache(this.currentFile);
            } else {
                // Reselecting the current file drops any switch still waiting, so an outstanding
                // save reply will not load another file.
                pendingFile = "";
            }
        }
    }

    /**
     * Handles the broadcasts of the FileDownloader service and updates the cache accordingly.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch acts only on a non-empty uri already held by the store; broadcasts for
            // other uris are ignored. DOWNLOADING sets the status and re-broadcasts the uri
            // together with its target path.
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app258891.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
                boolean validUri = fromUri != null && fromUri.length() > 0;
                if (validUri && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.TO_PATH", toPath);
                    sendBroadcast(broadcastIntent);
                }
            }
            // A DOWNLOADING action also reaches the else chain below, but it matches none of the
            // tests there, so it is handled only once.
            if ("com.mivorio.dev137436.app258891.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
                boolean validUri = fromUri != null && fromUri.length() > 0;
                if (validUri && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.TO_PATH");
                    // The downloaded flag is set before the status moves to DOWNLOADED. AUTOPLAY
                    // is carried through from the downloader so receivers of the app broadcast
                    // know whether playback was requested.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app258891.extra.AUTOPLAY", false);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcastIntent);
                }
            } else {
                // The download was cancelled.
                if ("com.mivorio.dev137436.app258891.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
                    boolean validUri = fromUri != null && fromUri.length() > 0;
                    if (validUri && cache.hasItem(fromUri)) {
                        // A cancelled download only changes the item's status; no app-level
                        // CANCELLED broadcast is sent for it.
                        cache.setStatus(fromUri, CacheState.CANCELLED);
                    }
                } else {
                    // The download started but there was some sort of error.
                    if ("com.mivorio.dev137436.app258891.FileDownloader.broadcast.ERROR".equals(action)) {
                        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
                        boolean validUri = fromUri != null && fromUri.length() > 0;
                        if (validUri && cache.hasItem(fromUri)) {
                            cache.setStatus(fromUri, CacheState.ERROR);
                            String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.ERROR_MESSAGE");
                            // A non-empty error message is re-broadcast with the uri. Otherwise
                            // the generic error broadcast goes out, which names neither the item
                            // nor the cause.
                            if (errorMessage != null && errorMessage.length() > 0) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.ERROR");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.ERROR_MESSAGE", errorMessage).putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", fromUri);
                                sendBroadcast(broadcastIntent);
                            } else {
                                broadcastError();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver class to handle passing back the loaded AudioCacheMap to the
     * AudioCacheService from the AudioCacheLoader service when it has finished loading the list
     * and has broadcast it to us.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies are accepted only for the file named in loadingFile. A reply for any other
            // name is ignored, including a stale load replaced by a newer request, and a null name
            // is ignored too.
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app258891.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
                boolean validFilename = filename != null && filename.equals(loadingFile);
                if (validFilename) {
                    // currentFile and the store are switched to the loaded map together. The
                    // status listener is attached to the new map so its changes keep being
                    // broadcast and forwarded like those of the old one.
                    currentFile = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app258891.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFile)) pendingFile = "";
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String id, CacheState status) {
                            broadcastStatusChange(id, status);
                            if (listener != null) {
                                listener.onStatusChanged(id, status);
                            }
                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    // Clearing the in-flight name after the app broadcast lets a later load of the
                    // same file go ahead.
                    loading = false;
                    loadingFile = "";
                }
            } else {
                if ("com.mivorio.dev137436.app258891.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
                    boolean validFilename = filename != null && filename.equals(loadingFile);
                    if (validFilename) {
                        // The file name is passed as broadcastCancelled's argument and ends up
                        // under the FILENAME extra.
                        broadcastCancelled(filename);
                        loading = false;
                        loadingFile = "";
                    }
                } else {
                    if ("com.mivorio.dev137436.app258891.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
                        boolean validFilename = filename != null && filename.equals(loadingFile);
                        if (validFilename) {
                            broadcastError();
                            loading = false;
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver class to handle telling other parts of the application that the AudioCacheMap has
     * been serialized and written to the device.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies are matched on savingFile. Every outcome, whether saved, cancelled or
            // failed, clears the in-flight state and then starts any pending load. A file switch
            // therefore goes on even when the save of the old file did not succeed.
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app258891.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
                boolean validFilename = filename != null && filename.equals(savingFile);
                if (validFilename) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadCache clears pendingFile itself when it starts the load. The
                        // assignment below also clears it when loadCache skipped because that file
                        // was already loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else {
                if ("com.mivorio.dev137436.app258891.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
                    boolean validFilename = filename != null && filename.equals(savingFile);
                    if (validFilename) {
                        broadcastCancelled(filename);
                        saving = false;
                        savingFile = "";
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                } else {
                    if ("com.mivorio.dev137436.app258891.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
                        boolean validFilename = filename != null && filename.equals(savingFile);
                        if (validFilename) {
                            broadcastError();
                            saving = false;
                            savingFile = "";
                            if (pendingFile != null && pendingFile.length() > 0) {
                                loadCache(pendingFile);
                                pendingFile = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the file is already present or a download was handed to FileDownloader.
     * Returns false with no store, an empty uri, or no network. An item flagged as downloaded
     * whose file is missing from disk is downloaded again. For example, with isDownloaded true and
     * no file at its path, it goes to QUEUED when connected and returns false when offline.
     */
    public boolean download(final String fromUri, boolean force, boolean autoPlay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        // If we are not forcing a download and the item is already in the cache, mark it ready,
        // broadcast that it is already cached and return without beginning the download process.
        if (!force && cache.isDownloaded(fromUri)) {
            String fileName = cache.getPath(fromUri);
            File outFile = new File(fileName);
            if (outFile.exists()) {
                cache.setStatus(fromUri, CacheState.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.TO_PATH", fileName);
                broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.AUTOPLAY", autoPlay);
                sendBroadcast(broadcastIntent);
                return true;
            }
        }
        // Otherwise, if connected, queue the item and hand the download to the FileDownloader.
        // The status is updated when the FileDownloader broadcasts its progress.
        if (NetworkUtil.isConnected()) {
            // The item is marked QUEUED before the hand-off. Later states come from the
            // FileDownloader broadcasts handled above.
            cache.setStatus(fromUri, CacheState.QUEUED);
            File audioDir = new File(cache.getAudioCacheDir());
            // mkdirs makes sure the cache directory exists. Its result is not checked; it is false
            // whenever the directory is already there.
            audioDir.mkdirs();
            // The target path is derived from the uri, stored on the item, and read back for the
            // TO_PATH extra. Later replies and ALREADY_IN_CACHE therefore use the same path.
            String toFileName = cache.createPath(fromUri);
            cache.setPath(fromUri, toFileName);
            Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
            fileDownloadIntent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", fromUri);
            fileDownloadIntent.putExtra("com.mivorio.dev137436.app258891.extra.TO_PATH", cache.getPath(fromUri));
            fileDownloadIntent.putExtra("com.mivorio.dev137436.app258891.extra.ACCEPT_HEADER", "audio/*");
            fileDownloadIntent.putExtra("com.mivorio.dev137436.app258891.extra.AUTOPLAY", autoPlay);
            fileDownloadIntent.putExtra("com.mivorio.dev137436.app258891.extra.OVERWRITE", force);
            ArrayList<String> mimeList = new ArrayList<String>();
            mimeList.add("text/html");
            fileDownloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app258891.extra.UNACCEPTABLE_MIME_TYPES", mimeList);
            this.startService(fileDownloadIntent);
        } else {
            return false;
        }
        return true;
    }

    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Only a DOWNLOADING item gets a CANCEL request. Other states are left unchanged, and
            // the status becomes CANCELLED only when the downloader's CANCELLED broadcast arrives.
            CacheState status = cache.getStatus(fromUri);
            if (status == CacheState.QUEUED) {
                // Nothing to do for a queued download.
            } else if (status == CacheState.DOWNLOADING) {
                // Ask the FileDownloader service to cancel the running download of this uri.
                Intent cancelIntent = new Intent("com.mivorio.dev137436.app258891.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", fromUri);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false with no store, an empty uri, no network, or an item not marked downloaded.
     * Returns true in three cases: the item has an empty path (nothing is changed), its file is
     * already gone (flags reset at once), or a background delete was started. In the last case the
     * outcome arrives later through the task's listener.
     */
    public boolean delete(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        if (!NetworkUtil.isConnected()) return false;
        if (!cache.isDownloaded(fromUri)) return false;
        final String path = cache.getPath(fromUri);
        if (path == null || path.length() <= 0) return true;
        File file = new File(path);
        if (file.exists()) {
            // On success the item is unmarked, set to READY and announced with DELETED. On failure
            // an error broadcast carries a localized message that includes the path.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public void onComplete(boolean isDeleted) {
                    if (isDeleted) {
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                        broadcastError(fromUri, msg);
                    }
                }
            });
            deleteTask.execute(path);
        } else {
            // A file already missing is treated as deleted: the flags are reset without a DELETED
            // broadcast.
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheState.READY);
        }
        return true;
    }

    /**
     * Single outside listener that receives store status changes after they are broadcast.
     * setListener replaces it, and null turns forwarding off.
     */
    private CacheStore.StatusListener listener;

    @Override
    public void setListener(CacheStore.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Error broadcast that names the item by uri and carries a readable message.
     */
    void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", fromUri);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error broadcast with an empty FILE extra and no uri or message, so receivers cannot
     * tell which item or file failed.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * The value goes under FILENAME. The callers here pass cache file names, not download uris.
     */
    void broadcastCancelled(final String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FILENAME", fromUri);
        sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as its enum name string, and the item goes under FILE rather than
     * FROM_URI. Receivers must convert the name back to a CacheState.
     */
    void broadcastStatusChange(final String fromUri, final CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivorio.dev137436.app258891.extra.FILE", fromUri);
        sendBroadcast(broadcastIntent);
    }
}
