/*
 * Downloads one URL to a local file per queued intent and reports each stage as a broadcast keyed
 * by the source URI: downloading, progress, downloaded, cancelled or error. onHandleIntent reads
 * the extras and calls downloadFile, which resolves the target path, holds a Wi-Fi lock, and
 * streams the response through DownloadHelper with a ProgressListener. Cancel requests arrive in
 * onStartCommand on the main thread, which sets the shared cancelled flags on the service and on
 * the current listener. The listener hands its flag back to DownloadHelper from onProgress, and
 * onHandleIntent checks the service flag once downloadFile returns.
 */
package com.mivorio.dev137436.app258891;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * These keys are read from request intents and also written into the outgoing broadcasts, so a
     * receiver can match FROM_URI against the download it started.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app258891.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app258891.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app258891.extra.AUTOPLAY";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app258891.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app258891.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app258891.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app258891.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app258891.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app258891.extra.OVERWRITE";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT and carries EXTRA_FROM_URI.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app258891.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app258891.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app258891.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app258891.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app258891.FileDownloader.broadcast.PROGRESS";

    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app258891.FileDownloader.action.CANCEL";

    /**
     * Both fields are volatile because onStartCommand and onDestroy use them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Flagging both the service and the active listener lets a download still running on the
        // worker thread see the shutdown.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its queued copy is ignored here.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, overwrite defaults to true, so an existing file is downloaded
        // again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            // fromUri may itself be null here, so the error broadcast can carry a null FROM_URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Cancellation is checked first, so a file that downloadFile still returns after a cancel
        // is not reported as downloaded.
        if (cancelled) {
            broadcastCancelled(fromUri);
            return;
        } else if (downloadedFile == null) {
            // A null result means downloadFile already broadcast the error, so nothing more is
            // sent.
            return;
        }

        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        String path = downloadedFile.getAbsolutePath();

        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, path);
        downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(downloadedIntent);
    }

    /**
     * Replaced at the start of each download so that a cancel reaches only the transfer now
     * running.
     */
    ProgressListener progressListener;

    /**
     * Returns the resolved file, or null after broadcasting an error when an IOException occurs.
     * When target is a directory, the name is guessed from the URL: a directory target plus a URL
     * ending in /song.mp3 gives directory/song.mp3.
     */
    private File downloadFile(String spec, String target, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        File result = null;
        if (spec == null || target == null) return result;

        result = new File(target);
        if (result.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            result = new File(result, filename);
        }
        // With overwrite false, an existing file is returned without any network access or
        // DOWNLOADING broadcast, and the caller then reports it as downloaded.
        if (!overwrite && result.exists()) return result;

        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // A lock that is not reference counted is freed by the single release in finally,
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // If acquire is refused, the download goes ahead without the lock.
                    ex.printStackTrace();
                }
            }

            // Reassigned so that the DOWNLOADING broadcast reports the resolved absolute file, not
            // the directory that may have been passed in.
            target = result.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FROM_URI, spec);
            broadcast.putExtra(EXTRA_TO_PATH, target);
            sendBroadcast(broadcast);

            // A new listener per download starts its total at zero and clears any earlier cancel
            // flag.
            progressListener = new ProgressListener(spec);

            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection urlConnection = DownloadHelper.openConnection(spec, acceptHeader, null, 30000, 60000);
            if (urlConnection != null) {
                if (unacceptableMimeTypes != null && DownloadHelper.isUnacceptableContentType(urlConnection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so a rejected content type takes
                    // the catch below and is broadcast as an error with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.downloadToFile(urlConnection, result, progressListener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(spec, e.getMessage());
            return null;
        } finally {
            // Runs on success, on an IOException and on any other exception, so the lock is not
            // left held.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return result;
    }

    private void broadcastError(String fromUri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri))) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Forwards byte counts from DownloadHelper as PROGRESS broadcasts and reports cancellation
     * back through the return value.
     */
    private final class ProgressListener implements DownloadHelper.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, no further progress broadcasts are sent, and true is returned on
            // each later call.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                // TOTAL_BYTES carries the sum handed to addBytes: the size the server announced, or 0
                // when it announced none.
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long announcedBytes) {
            // Adds to the running total instead of replacing it, so repeated calls accumulate.
            this.totalBytes += announcedBytes;
        }
    }
}
